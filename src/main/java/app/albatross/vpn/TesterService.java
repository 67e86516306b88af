/*
 * Runs a tester as a foreground service. startTester starts it, using the foreground start path on
 * API 26 and later, and only logs when the system refuses. onStartCommand posts an ongoing
 * notification and goes foreground, then stops when the "on" flag in the "tester" preferences is
 * false; otherwise it takes a partial wake lock and starts a TesterTask thread. onDestroy releases
 * the wake lock.
 */
package app.albatross.vpn;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import compat.NotificationDelegateHelper;

import app.support.NotificationFactory;
import app.support.VpnHelpers;
import app.support.TesterTask;

public final class TesterService extends Service {

    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PowerManager.WakeLock wakeLock;

    public static void startTester(Context context) {
        Intent intent = new Intent(context, TesterService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationFactory.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException | SecurityException e) {
            Log.w("Albatross", "the tester may not start now", e);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Intent launch = VpnHelpers.getLaunchIntent(this);
        // Request code 21 with FLAG_IMMUTABLE makes a tap on the notification open the app's
        // launch intent.
        PendingIntent openApp = PendingIntent.getActivity(this, 21,
                launch, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationFactory.createTesterStatusBuilder(this)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat)
                .setColor(getColor(R.color.sapphire))
                .setContentTitle(getString(R.string.tester_title))
                .setContentText(getString(R.string.tester_text))
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before API 26 there are no channels, so the low priority and silence are set on the
        // builder itself.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(Notification.PRIORITY_LOW).setSound(null).setVibrate(null);
        }
        Notification status = builder.build();
        // The service goes foreground before the "on" check, which keeps the foreground-start
        // promise even when it then stops at once.
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationDelegateHelper.startForeground(this, status);
        } else {
            startForeground(21, status);
        }
        // The tester is switched off: stop instead of measuring.
        if (!getSharedPreferences("tester", MODE_PRIVATE).getBoolean("on", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The lock is created only once per service instance, so repeated start commands do not
        // stack locks.
        if (wakeLock == null) {
            PowerManager power = getSystemService(PowerManager.class);
            if (power != null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "albatross:tester");
                // With reference counting off, the single release in onDestroy frees the lock
                // however many times acquire ran.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
        new Thread(new TesterTask(this, 0)).start();
        // START_STICKY asks the system to recreate the service if it is killed while the tester
        // runs.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Release is called only while the lock is held, and the field is cleared so a later start
        // makes a new lock.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }
}
