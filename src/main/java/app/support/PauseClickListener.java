package app.support;

import android.content.Intent;
import android.view.View;

import app.albatross.vpn.RulesActivity;
import app.albatross.vpn.TunnelService;

/**
 * Sends a PAUSE intent carrying this button's minutes to the tunnel service, then closes the rules
 * screen.
 */
public final class PauseClickListener implements View.OnClickListener {
    public final RulesActivity activity;
    public final int minutes;

    public PauseClickListener(RulesActivity activity, int i) {
        this.minutes = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = RulesActivity.unusedCode;
        RulesActivity rulesActivity = this.activity;
        rulesActivity.getClass();
        TunnelService.startSafely(rulesActivity, new Intent("app.albatross.vpn.PAUSE").putExtra("minutes", this.minutes));
        rulesActivity.finish();
    }
}
