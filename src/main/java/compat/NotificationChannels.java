/*
 * Creates the "status" and "updates" channels with fixed ids and importances, and tunes a channel
 * it is given: no sound, no vibration pattern, no badge. These settings hold only if they are made
 * before the channel is created with the notification manager.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Notification channels, API 26 (O) and up. */
public abstract class NotificationChannels {
    /** The quiet "status" channel that the tunnel, tester and connect notifications share. */
    public static NotificationChannel tunnelChannel(String name) {
        // Low importance means the notification shows without a sound.
        return new NotificationChannel("status", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel updatesChannel(String name) {
        return new NotificationChannel("updates", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void disableSound(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void clearVibration(NotificationChannel channel) {
        channel.setVibrationPattern(null);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
