/*
 * Keeps the engine's DNS server and the reported network details in step with the device's
 * network. Availability, loss and link-property changes all run refreshNetwork, which reads the
 * currently active network rather than the network passed to the callback.
 */
package app.support;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.App;

/** Track network changes. */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final App app;
    public final ConnectivityManager connectivityManager;

    public NetworkChangeCallback(App app, ConnectivityManager connectivityManager) {
        this.app = app;
        this.connectivityManager = connectivityManager;
    }

    public void refreshNetwork() {
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties linkProperties =
                network == null ? null : connectivityManager.getLinkProperties(network);
        // firstDnsServer receives null when no network is active; setDNS runs only for a non-null
        // server, so otherwise the engine keeps its previous DNS server.
        final String server = App.firstDnsServer(linkProperties);
        if (server != null) {
            Mobile.setDNS(server);
        }
        // Capabilities and link properties are reported only while some network is active.
        if (network != null) {
            DeviceHelpers.reportNetwork(
                    app, connectivityManager.getNetworkCapabilities(network), linkProperties);
        }
    }

    @Override
    public void onAvailable(Network network) {
        refreshNetwork();
    }

    @Override
    public void onLost(Network network) {
        refreshNetwork();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        refreshNetwork();
    }
}
