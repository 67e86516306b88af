/*
 * Handles a broadcast carrying a network and decides whether the user's rules treat that network
 * as untrusted. If they do, it starts the tunnel, or posts a connect notification when the start
 * fails. The rules come from the "rules" preferences (wifi, mobile) plus the trusted network set.
 * The "acted" entry there remembers the last network handled, so each network triggers at most one
 * attempt.
 */
package app.albatross.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.support.DeviceHelpers;
import app.support.VpnHelpers;

import java.util.HashSet;

public final class AutoConnect$Receiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appCtx = context.getApplicationContext();
        Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
        if (network == null) return;
        NetworkCapabilities caps = appCtx.getSystemService(ConnectivityManager.class)
                .getNetworkCapabilities(network);
        if (caps == null) return;
        // Ignore our own VPN network.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
        // Act once per network.
        String key = network.toString();
        SharedPreferences prefs = appCtx.getSharedPreferences("rules", Context.MODE_PRIVATE);
        if (key.equals(prefs.getString("acted", ""))) return;

        // 1 = Wi-Fi, 2 = mobile data, 0 = anything else.
        int transport;
        String ssid = null;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = 1;
            ssid = VpnHelpers.getCurrentSsid(appCtx);
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = 2;
        } else {
            transport = 0;
        }
        boolean wifiRule = prefs.getBoolean("wifi", false);
        HashSet trusted = VpnHelpers.getTrustedNetworks(appCtx);
        boolean mobileRule = prefs.getBoolean("mobile", false);

        // Wi-Fi counts as untrusted when the Wi-Fi rule is on and either no trusted names exist or
        // the cleaned SSID is known and not in the set. For example, trusted {"Home"} with SSID
        // "Cafe" goes on to connect, while an SSID that cleans to null does not. A network that
        // matches no rule is not recorded as acted, so later broadcasts check it again.
        boolean untrustedTransport = (transport == 2 && mobileRule)
                || (transport == 1 && wifiRule
                        && (trusted.isEmpty()
                                || (DeviceHelpers.cleanSsid(ssid) != null
                                        && !trusted.contains(DeviceHelpers.cleanSsid(ssid)))));
        if (!untrustedTransport) return;

        // Mark acted before connecting so we only act once per network.
        prefs.edit().putString("acted", key).apply();
        // The network stays marked even when these checks skip the connect, so it gets no second
        // try.
        if (VpnHelpers.isPaused(appCtx) || TunnelService.currentStateOf(appCtx).isActive())
            return;
        if (DeviceHelpers.prepareVpn(appCtx) != null) return; // permission not granted yet

        if (!TunnelService.startSafely(appCtx,
                new Intent("app.albatross.vpn.CONNECT").putExtra("last", true))) {
            String networkName = transport == 2
                    ? "Mobile data"
                    : "Untrusted Wi-Fi";
            VpnHelpers.showConnectNotification(appCtx, networkName,
                    "Tap to connect Albatross.");
        }
    }
}
