/*
 * Dialog button handler that tries to start the VPN prompt for the stored intent and, when
 * startVpnPrompt returns false, asks for the notification permission instead; the button that was
 * pressed is not checked.
 */
package app.support;

import android.content.DialogInterface;
import android.content.Intent;

import app.albatross.vpn.MainActivity;

/** Starts the VPN prompt, or else asks for the notification permission. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final Intent intent;

    public DialogClickListener(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!this.activity.startVpnPrompt(this.intent)) {
            this.activity.askNotificationPermission();
        }
    }
}
