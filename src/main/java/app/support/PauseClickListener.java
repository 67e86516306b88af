/*
 * On click, sends a PAUSE intent carrying the chosen number of minutes to TunnelService through
 * startSafely, then closes the rules screen.
 */
package app.support;

import android.content.Intent;
import android.view.View;

import app.albatross.vpn.RulesActivity;
import app.albatross.vpn.TunnelService;

public final class PauseClickListener implements View.OnClickListener {
    public final RulesActivity activity;
    public final int minutes;

    public PauseClickListener(RulesActivity activity, int minutes) {
        this.minutes = minutes;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TunnelService.startSafely(activity, new Intent("app.albatross.vpn.PAUSE").putExtra("minutes", minutes));
        activity.finish();
    }
}
