// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the work done on the messaging client once it is ready; kind 4 refreshes the push token.
package fcmtasks;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingContinuation {
    public final int kind;

    public MessagingContinuation(int kind) {
        this.kind = kind;
    }

    public Object then(Object result) {
        FirebaseMessaging messaging = (FirebaseMessaging) result;
        if (kind == 4) return messaging.refreshToken();
        return messaging;
    }
}
