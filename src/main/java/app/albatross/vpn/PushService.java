/*
 * Acts only on Firebase pushes whose data field "t" is "servers": when the App's engineResult is
 * set it calls Mobile.pushed() at once, otherwise it stores a pending flag in the "push"
 * preferences. When messages were dropped, it asks for a new FCM token.
 */
package app.albatross.vpn;

import app.albatross.engine.mobile.Mobile;

import app.support.VpnHelpers;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        if (!"servers".equals(message.getData().get("t"))) return;

        // With the engine running, hand it the push now; otherwise keep it pending.
        App app = (App) getApplicationContext();
        boolean running;
        // engineResult is read under the App object's monitor, so other code that sets it under
        // the same lock is seen consistently.
        synchronized (app) {
            running = app.engineResult != null;
        }
        if (running) {
            Mobile.pushed();
        } else {
            getSharedPreferences("push", MODE_PRIVATE)
                    .edit().putBoolean("pending", true).apply();
        }
    }

    @Override
    public final void onDeletedMessages() {
        // Any runtime failure of the token refresh is swallowed, so it cannot crash the messaging
        // service.
        try {
            VpnHelpers.refreshFcmToken();
        } catch (RuntimeException ignored) {}
    }
}
