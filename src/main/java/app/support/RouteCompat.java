package app.support;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/** Routes kept out of the tunnel; API 33 and up. */
public abstract class RouteCompat {
    public static IpPrefix prefix(InetAddress address, int length) {
        return new IpPrefix(address, length);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
