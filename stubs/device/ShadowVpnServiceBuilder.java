/*
 * Stand-in for the device's tunnel interface (a Robolectric shadow of VpnService.Builder, listed in
 * robolectric.properties): under Robolectric the system's VPN service is not there, so establish()
 * would give nothing. This keeps what the builder was given and returns a file descriptor.
 */
package device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	// What the last established interface was built with, as "address/prefix" and package names.
	public static final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
			excludedRoutes = new ArrayList<>(), dnsServers = new ArrayList<>(),
			allowedApps = new ArrayList<>(), disallowedApps = new ArrayList<>();
	// When set, establish() refuses local-network routes the way some devices do.
	public static boolean refuseExcludedRoutes;
	public static int established;

	@RealObject VpnService.Builder real;
	final List<String> address = new ArrayList<>(), route = new ArrayList<>(), excluded = new ArrayList<>(),
			dns = new ArrayList<>(), allowed = new ArrayList<>(), disallowed = new ArrayList<>();

	@Implementation protected VpnService.Builder addAddress(String address, int prefix) {
		this.address.add(address + "/" + prefix);
		return real;
	}

	@Implementation protected VpnService.Builder addRoute(String address, int prefix) {
		route.add(address + "/" + prefix);
		return real;
	}

	@Implementation protected VpnService.Builder excludeRoute(IpPrefix prefix) {
		excluded.add(prefix.toString());
		return real;
	}

	@Implementation protected VpnService.Builder addDnsServer(String address) {
		dns.add(address);
		return real;
	}

	/**
	 * The package check throws NameNotFoundException as the platform does, but allowed and
	 * disallowed apps may be mixed here, which VpnService.Builder rejects with
	 * UnsupportedOperationException.
	 */
	@Implementation protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
		service().getPackageManager().getApplicationInfo(pkg, 0);
		allowed.add(pkg);
		return real;
	}

	@Implementation protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
		service().getPackageManager().getApplicationInfo(pkg, 0);
		disallowed.add(pkg);
		return real;
	}

	/**
	 * VpnService.Builder.establish() returns null when the app is not prepared and otherwise a tun
	 * interface. This stub never checks consent and returns a plain file in the cache directory
	 * (tun1, tun2, and so on).
	 */
	@Implementation protected ParcelFileDescriptor establish() throws IOException {
		if (refuseExcludedRoutes && !excluded.isEmpty()) throw new IllegalArgumentException("routes refused");
		copy(address, addresses);
		copy(route, routes);
		copy(excluded, excludedRoutes);
		copy(dns, dnsServers);
		copy(allowed, allowedApps);
		copy(disallowed, disallowedApps);
		established++;
		File tun = new File(service().getCacheDir(), "tun" + established);
		if (!tun.exists() && !tun.createNewFile()) throw new FileNotFoundException(tun.getPath());
		return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
	}

	static synchronized void copy(List<String> from, List<String> to) {
		to.clear();
		to.addAll(from);
	}

	Context service() {
		try {
			Field outer = VpnService.Builder.class.getDeclaredField("this$0");
			outer.setAccessible(true);
			return (Context) outer.get(real);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Resetter public static synchronized void reset() {
		for (List<String> l : List.of(addresses, routes, excludedRoutes, dnsServers, allowedApps, disallowedApps)) l.clear();
		refuseExcludedRoutes = false;
		established = 0;
	}
}
