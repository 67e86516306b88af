/*
 * Runs one of two jobs, chosen by the constructor used. Mode 0, built from a TunnelService, starts
 * the engine, asks it to connect, and posts a BackgroundJob carrying any error message back to the
 * service handler. Mode 1 records in shared preferences that notification setup ran, then enables
 * or clears a notification delegate. In both modes payload holds the job's input: the country
 * string for mode 0, the ResultCallback for mode 1.
 */
package app.support;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import app.albatross.engine.mobile.Mobile;
import app.albatross.engine.mobile.State;
import app.albatross.vpn.App;
import app.albatross.vpn.TunnelService;

import compat.NotificationDelegateHelper;
import q0.ResultCallback;
import r0.SharedPrefs;

/**
 * Task for connect or set up notifications.
 */
public final class ConnectOrNotifyTask implements Runnable {

    public final Object payload;
    public final boolean flag;

    public final Context context;
    public final int mode;

    /**
     * Mode 0 needs a TunnelService context and carries the country as its payload.
     */
    public ConnectOrNotifyTask(TunnelService context, String country, boolean autoSelect) {
        this.mode = 0;
        this.context = context;
        this.payload = country;
        this.flag = autoSelect;
    }

    public ConnectOrNotifyTask(Context context, boolean enable, ResultCallback done) {
        this.mode = 1;
        this.context = context;
        this.flag = enable;
        this.payload = done;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                TunnelService service = (TunnelService) context;
                String msg = null;
                String country = (String) payload;
                try {
                    ((App) service.getApplication()).startEngine();
                    final State state = Mobile.glance();
                    // Connecting is skipped only when a connection is already wanted and the
                    // status is something other than "idle", so repeated runs do not restart a
                    // connection already under way.
                    if (!state.getWanted() || "idle".equals(state.getStatus())) {
                        // A null country is passed as an empty string.
                        Mobile.connect(country == null ? "" : country, flag);
                    }
                } catch (Exception problem) {
                    // msg stays null on success, so the type 5 BackgroundJob receives either null
                    // or the failure message.
                    msg = problem.getMessage();
                    Log.w("Albatross", "connecting failed", problem);
                }
                service.handler.post(
                        new BackgroundJob(service, msg, 5)
                );
                break;
            default:
                ResultCallback done = (ResultCallback) payload;
                try {
                    // The work runs only when the calling binder uid equals this app's own uid;
                    // otherwise it logs and breaks out, and the finally block still completes
                    // done.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName());
                        break;
                    }
                    SharedPreferences.Editor proxyNotificationPrefs = SharedPrefs.getPreferences(context).edit();
                    proxyNotificationPrefs.putBoolean("proxy_notification_initialized", true);
                    proxyNotificationPrefs.apply();
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    if (flag) {
                        NotificationDelegateHelper.enableDelegate(notificationManager);
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        NotificationDelegateHelper.clearDelegate(notificationManager);
                    }
                } finally {
                    // Completing in finally gives the waiting side a null result even after a uid
                    // mismatch or an exception from the preference or notification calls.
                    done.trySetResult(null);
                }
                break;
        }
    }
}
