/*
 * Runnable that turns the tester service on or off and saves the choice under "on" in the "tester"
 * preferences. Disabling stops TesterService. Enabling starts it and, when a MainActivity is shown
 * and the app is not exempt from battery optimization, opens the system exemption request.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import app.albatross.vpn.MainActivity;
import app.albatross.vpn.TesterService;

public final class TesterToggle implements Runnable {
    public final AppHolder host;
    public final boolean enable;

    public TesterToggle(AppHolder host, boolean enable) {
        this.host = host;
        this.enable = enable;
    }

    @Override
    public final void run() {
        Context appContext = this.host.app;
        appContext.getSharedPreferences("tester", Context.MODE_PRIVATE)
                .edit().putBoolean("on", this.enable).apply();
        if (!this.enable) {
            appContext.stopService(new Intent(appContext, TesterService.class));
            return;
        }

        TesterService.startTester(appContext);
        MainActivity activity = MainActivity.currentActivity.get();
        if (activity != null) {
            PowerManager power = activity.getSystemService(PowerManager.class);
            if (power != null && !power.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                // Starting the request screen can fail, for example when no activity handles it;
                // the failure is ignored and the tester stays on.
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {
                }
            }
        }
    }
}
