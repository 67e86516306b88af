/*
 * One click-listener class serves several RulesActivity buttons, each instance fixed to an index
 * at construction. Indexes 0 and 2 open GuideActivity on a topic, 1 trusts the current Wi-Fi and 3
 * opens AppsActivity. Index 4 tries to pin a widget, and any other index requests a tile.
 */
package app.support;

import android.content.Intent;
import android.view.View;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.RulesActivity;

public final class RulesClickListener implements View.OnClickListener {
    public final int index;
    public final RulesActivity rules;

    public RulesClickListener(RulesActivity rules, int index) {
        this.index = index;
        this.rules = rules;
    }

    @Override
    public final void onClick(View view) {
        RulesActivity rulesActivity = this.rules;
        switch (index) {
            case 0:
                rulesActivity.startActivity(new Intent(rulesActivity, GuideActivity.class)
                        .putExtra("topic", "shortcuts"));
                break;
            case 1:
                rulesActivity.trustCurrentWifi();
                break;
            case 2:
                rulesActivity.startActivity(new Intent(rulesActivity, GuideActivity.class)
                        .putExtra("topic", "killswitch"));
                break;
            case 3:
                rulesActivity.startActivity(new Intent(rulesActivity, AppsActivity.class));
                break;
            case 4:
                // When requestPinWidget returns false, the widget guide opens instead.
                if (!DeviceHelpers.requestPinWidget(rulesActivity)) {
                    rulesActivity.startActivity(new Intent(rulesActivity, GuideActivity.class)
                            .putExtra("topic", "widget"));
                }
                break;
            default:
                // MobileAction(2) does nothing when run, so it serves as an empty second callback.
                DeviceHelpers.requestTile(rulesActivity, new DispatchTask(4, rulesActivity),
                        new MobileAction(2));
                break;
        }
    }
}
