/*
 * Runnable that performs one app-wide VPN action chosen by its code, using the App held by its
 * AppHolder. Code 0 shuts down and exits the process, 1 starts the tunnel or asks for VPN
 * permission, 2 shows kill-switch help or VPN settings, and 3 shares the app's APK. Code 4 stops
 * the tunnel and closes the UI before exiting, and any other code only asks the tunnel to stop.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.ApkProvider;
import app.albatross.vpn.App;
import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.R;
import app.albatross.vpn.TunnelService;

public final class VpnActionTask implements Runnable {
    public final int action;
    public final AppHolder owner;

    public VpnActionTask(AppHolder owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                AppHolder android = this.owner;
                Mobile.stop();
                App app = android.app;
                // engineResult is cleared under the App's lock, the lock reportShown reads it
                // under, before System.exit ends the process; nothing after exit runs.
                synchronized (app) {
                    app.engineResult = null;
                }
                System.exit(0);
                break;

            case 1:
                Context context = this.owner.app;
                // A null result from prepareVpn starts TunnelService at once, through
                // NotificationFactory.startForegroundService from API 26. Otherwise flagged is set
                // before MainActivity is asked to prompt. With no activity the flag is reset, a
                // toast reports the denial, and the engine disconnects on a new thread.
                if (DeviceHelpers.prepareVpn(context) == null) {
                    Intent intent = new Intent(context, TunnelService.class);
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationFactory.startForegroundService(context, intent);
                    } else {
                        context.startService(intent);
                    }
                } else {
                    AppHolder.flagged = true;
                    MainActivity mainActivity = MainActivity.currentActivity.get();
                    if (mainActivity != null) {
                        mainActivity.promptVpnPermission();
                    } else {
                        AppHolder.flagged = false;
                        Toast.makeText(context, R.string.vpn_denied, Toast.LENGTH_LONG).show();
                        new Thread(new MobileAction(0)).start();
                    }
                }
                break;

            case 2:
                Context context2 = this.owner.app;
                // Television devices go straight to the system VPN settings; a toast follows only
                // when neither settings action could start.
                if (!AppUtils.isTelevision(context2)) {
                    context2.startActivity(new Intent(context2, GuideActivity.class)
                            .putExtra("topic", "killswitch").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (!AppUtils.openVpnSettings(context2, true)) {
                    Toast.makeText(context2, R.string.vpn_no_settings, Toast.LENGTH_LONG).show();
                }
                break;

            case 3:
                // The chooser needs FLAG_ACTIVITY_NEW_TASK because it starts from the application
                // context, and the read grant lets the chosen app open ApkProvider.appUri; a
                // failure to start is ignored.
                Intent sendIntent = new Intent(Intent.ACTION_SEND)
                        .setType("application/vnd.android.package-archive")
                        .putExtra(Intent.EXTRA_STREAM, ApkProvider.appUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    this.owner.app.startActivity(Intent.createChooser(sendIntent, null)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                break;

            case 4:
                AppHolder cleanupAndroid = this.owner;
                TunnelService.requestStop(cleanupAndroid.app);
                MainActivity activity = MainActivity.currentActivity.get();
                if (activity != null) {
                    activity.finishAndRemoveTask();
                }
                // Exit runs on a new thread as code 0, after the stop request and task removal
                // have been issued.
                new Thread(new VpnActionTask(cleanupAndroid, 0)).start();
                break;

            default:
                TunnelService.requestStop(this.owner.app);
                break;
        }
    }
}
