// Push stand-in (Firebase Cloud Messaging is a push service that is not rebuilt here):
// the messaging client of the default app. h completes with the client once it is ready; the
// token it holds is made on this device, as no push server is reached.
package com.google.firebase.messaging;

import fcm.FcmLock;
import g1.FidGenerator;
import r0.f_2;
import tasks.TaskImpl;

public final class FirebaseMessaging {
    public static final FcmLock l = new FcmLock();
    private static FirebaseMessaging instance;

    public final f_2 app;
    public final TaskImpl h = new TaskImpl();
    public String token;

    private FirebaseMessaging(f_2 app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(f_2 app) {
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
            instance.h.setResult(instance);
        }
        return instance;
    }

    /** Drops the current token and makes a new one. */
    public synchronized String refreshToken() {
        token = FidGenerator.generateFid();
        app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit().putString("token", token).apply();
        return token;
    }
}
