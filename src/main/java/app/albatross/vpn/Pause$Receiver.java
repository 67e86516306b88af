package app.albatross.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.VpnHelpers;

// Ends a pause: clears it and tries to connect again.
public final class Pause$Receiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        // The application context is used because this receiver's own context is only valid during
        // this call.
        Context app = context.getApplicationContext();
        // The pause is cleared before the start, so it ends even when the start below fails.
        app.getSharedPreferences("pause", Context.MODE_PRIVATE).edit().remove("until").apply();
        if (!TunnelService.startSafely(
                app, new Intent("app.albatross.vpn.CONNECT")
                        .putExtra("last", true))) {
            // A reminder when the start failed, so the pause never ends silently.
            VpnHelpers.showConnectNotification(app, "The pause is over",
                    "Tap to connect Albatross again.");
        }
    }
}
