/*
 * Caches the latest network capabilities from onCapabilitiesChanged. On each link-property change
 * it pushes the first DNS server to the engine and reports capabilities and link properties. From
 * Android P on, it also pushes the private DNS server name.
 */
package app.support;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.App;

/** Track network changes. */
public final class NetworkLinkCallback extends ConnectivityManager.NetworkCallback {
    public final App app;
    public final ConnectivityManager connectivityManager;
    /**
     * Only the most recently seen network and its capabilities are kept; a change for any other
     * network falls back to asking the ConnectivityManager.
     */
    public Network network;
    public NetworkCapabilities capabilities;

    public NetworkLinkCallback(App app, ConnectivityManager connectivityManager) {
        this.app = app;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        this.network = network;
        this.capabilities = capabilities;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        final String server = App.firstDnsServer(linkProperties);
        if (server != null) {
            Mobile.setDNS(server);
        }
        // Cached capabilities are reused only when the change concerns the same network last given
        // to onCapabilitiesChanged.
        NetworkCapabilities capabilities =
                network.equals(this.network) ? this.capabilities : connectivityManager.getNetworkCapabilities(network);
        DeviceHelpers.reportNetwork(app, capabilities, linkProperties);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (linkProperties != null) {
                String serverName = linkProperties.getPrivateDnsServerName();
                // An absent private DNS server name is passed to the engine as an empty string.
                if (serverName == null) {
                    serverName = "";
                }
                Mobile.setPrivateDNS(serverName);
            }
        }
    }
}
