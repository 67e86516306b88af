/*
 * Handles boot and package-replaced broadcasts by calling VpnHelpers.watchNetworks and
 * AppUtils.scheduleWhatsNew, restarting the tester when its flag is on, then deciding whether to
 * bring the tunnel back. Televisions use the settings.json flags and hand the work to a background
 * task. Other devices use the "boot" rule after boot, or the saved connected flag plus stored VPN
 * consent after an update. Every connect path first requires prepareVpn to return null.
 */
package app.albatross.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.AppUtils;
import app.support.DeviceHelpers;
import app.support.ReceiverTask;
import app.support.VpnHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Runs start-up work after boot or an app update and reconnects when the settings ask for it. */
public final class BootReceiver extends BroadcastReceiver {
    /** Reads a boolean from the saved settings file; false when missing, too large or unreadable. */
    public static boolean isSettingEnabled(Context appContext, String key) {
        File file = new File(new File(appContext.getFilesDir(), "albatross"),
                "settings.json");
        // Files over 1 MiB are rejected before a buffer of their full length is allocated.
        if (!file.isFile() || file.length() > 1024 * 1024) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop advances offset until the buffer
            // is full or the stream ends; if the file shrank, only the bytes read are decoded.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            // A missing key ends as false here, and malformed JSON ends as false through the
            // catch.
            return new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8))
                    .optBoolean(key);
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) &&
                !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
            return;
        final Context appContext = context.getApplicationContext();
        VpnHelpers.watchNetworks(appContext);
        AppUtils.scheduleWhatsNew(appContext);
        if (appContext.getSharedPreferences("tester", Context.MODE_PRIVATE).getBoolean("on", false)) {
            TesterService.startTester(appContext);
        }
        if (AppUtils.isTelevision(appContext)) {
            if ((isSettingEnabled(appContext, "connected")
                            || isSettingEnabled(appContext, "auto_connect")) &&
                    DeviceHelpers.prepareVpn(appContext) == null) {
                // goAsync keeps the broadcast open after onReceive returns, and the pending result
                // is handed to the task on the new thread.
                final BroadcastReceiver.PendingResult pendingResult = goAsync();
                new Thread(new ReceiverTask(appContext, pendingResult, 0)).start();
            }
            // Televisions return here, so the boot rule and the update restore below apply only to
            // other devices.
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) &&
                appContext.getSharedPreferences("rules", Context.MODE_PRIVATE)
                        .getBoolean("boot", false) &&
                DeviceHelpers.prepareVpn(appContext) == null) {
            TunnelService.startSafely(appContext,
                    new Intent("app.albatross.vpn.CONNECT").putExtra("last", true));
            return;
        }
        // Restore an already-connected VPN after an in-place package update.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) &&
                isSettingEnabled(appContext, "connected") &&
                appContext.getSharedPreferences("app", Context.MODE_PRIVATE)
                        .getBoolean("vpn_allowed", false) &&
                DeviceHelpers.prepareVpn(appContext) == null) {
            TunnelService.startSafely(appContext,
                    new Intent("app.albatross.vpn.CONNECT").putExtra("last", true));
        }
    }
}
