/*
 * Exposes the Go engine's exported functions to Java as static native methods, and wraps Go-side
 * Platform objects so Java code can call them through the Platform interface. The static
 * initializer runs once when the class loads, so the first use of any Mobile member sets up the
 * binding; State and UpdateOffer call Mobile.touch() for the same reason. glance() and
 * offeredUpdate() return proxy objects whose fields live in Go. start() takes a Platform
 * implementation for the engine to use, and returns a string that App keeps.
 */
package app.albatross.engine.mobile;

import go.Seq;

// Java bindings to the Go engine (gomobile).
public abstract class Mobile {
	public static final long MTU = 9000L;

	static {
		// Seq.touch() comes first so that Seq's own static setup has finished before _init() runs
		// native code.
		Seq.touch();
		_init();
	}

	private Mobile() {} // uninstantiable

	/**
	 * Has no body; calling it only forces this class to load, which runs the static initializer
	 * above if it has not run yet.
	 */
	public static void touch() {}

	private static native void _init();

	public static native String bypassAppNames();

	public static native String bypassApps();

	public static native String bypassAppsNever();

	public static native void connect(String host, boolean fromCache);

	public static native boolean connected();

	public static native void disconnect();

	public static native String domesticAppNames();

	public static native String domesticApps();

	public static native String domesticAppsLabel();

	public static native String domesticAppsNever();

	public static native String getVersion();

	public static native State glance();

	public static native String lanNets();

	public static native boolean localAppsMoved();

	public static native String mockLocation();

	public static native UpdateOffer offeredUpdate();

	public static native boolean pushed();

	public static native boolean resume();

	public static native void setDNS(String dns);

	public static native void setNetwork(String transport, String carrier, String ssid, String gateways, String dns);

	public static native void setOutsideApps(String pkgs);

	public static native void setPrivateDNS(String host);

	public static native void setVersion(String version);

	// Returns the engine's start result.
	public static native String start(String filesDir, String libDir, String dns, Platform platform);

	public static native void startTun(int fd);

	public static native void stop();

	public static native void stopTun();

	public static native boolean switchServer();

	public static native boolean testerOn();

	// Go-side implementation of Platform handed to Java.
	public static final class proxyPlatform implements Seq.Proxy, Platform {
		/**
		 * Number identifying the Go object this wrapper stands for; it never changes after
		 * construction.
		 */
		private final int refnum;

		/**
		 * Adopts an existing Go object by its reference number and registers this wrapper with
		 * Seq.trackGoRef, so Seq can tie the Go object to this Java object.
		 */
		public proxyPlatform(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		/**
		 * Raises the Go-side reference count before returning the number, so the Go object stays
		 * alive while the number is passed across the boundary.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		@Override public native long battery();

		@Override public native boolean cellular();

		@Override public native int connectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

		@Override public native void installUpdate(String path, String sha256);

		@Override public native String lanAddrs();

		@Override public native String locationSetup();

		@Override public native boolean metered();

		@Override public native boolean onPower();

		@Override public native void openLocationSettings(String prompt);

		@Override public native void openURL(String link);

		@Override public native void openVPNSettings();

		@Override public native boolean powerSave();

		@Override public native void quit();

		@Override public native void setBadge(String tier);

		@Override public native void shareApp();

		@Override public native void shareText(String text);

		@Override public native void startVPN();

		@Override public native void stopVPN();

		@Override public native void testerChanged(boolean enabled);
	}
}
