package compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.VibrationEffect;

/** Platform calls from API 29 (Q) and up: the tunnel's metering, haptics, delegates and typed foreground starts. */
public abstract class NotificationDelegateHelper {
    /** The tunnel takes the metered state of the network under it. */
    public static void applyApi29(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static VibrationEffect vibrationEffect() {
        return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
    }

    public static void enableDelegate(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void clearDelegate(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }

    /** The tunnel's status notification, id 1; a VPN is exempt from the foreground service limits. */
    public static void startForegroundApi34(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    /** The tester's notification, id 21. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(21, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
