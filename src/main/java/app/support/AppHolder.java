/*
 * Answers the engine's platform callbacks. Status queries for network, battery, power, LAN
 * addresses and connection owners run on the caller's thread, catch every exception and fall back
 * to a fixed value. Requests that touch the UI are wrapped in task objects and posted to a
 * main-looper handler, so they return at once and run later. installUpdate checks the file's
 * SHA-256 against the expected value before any install is started, handing the file to the system
 * installer on API 24 and up and writing it into a package-installer session below that.
 */
package app.support;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import app.albatross.engine.mobile.Platform;
import app.albatross.vpn.ApkProvider;
import app.albatross.vpn.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

// platform callbacks for the engine; UI work is posted to the main thread
public final class AppHolder implements Platform {
	public static boolean flagged;
	public final App app;
	/**
	 * Bound to the main looper so tasks posted from engine threads run on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public AppHolder(App app) {
		this.app = app;
		// remove a leftover update.apk from the external cache
		if (Build.VERSION.SDK_INT < 24) {
			var cache = app.getExternalCacheDir();
			// The external cache directory can be null when shared storage is unavailable; the
			// delete result is ignored, so a missing file is fine.
			if (cache != null) new File(cache, "update.apk").delete();
		}
	}

	@Override
	public boolean cellular() {
		try {
			var m = app.getSystemService(ConnectivityManager.class);
			var n = m == null ? null : m.getActiveNetwork();
			var c = n != null ? m.getNetworkCapabilities(n) : null;
			// True only when the active network has a cellular transport and no Wi-Fi transport;
			// no manager, no active network or an exception all give false.
			return c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					&& !c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean metered() {
		try {
			var m = app.getSystemService(ConnectivityManager.class);
			// A missing manager or a failure is reported as metered.
			return m == null || m.isActiveNetworkMetered();
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public long battery() {
		try {
			// A null receiver returns the last sticky battery broadcast without registering
			// anything.
			var i = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (i == null) return -1;
			var level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			var scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Multiplying as a long before dividing keeps the percentage exact for any scale; for
			// example level 45 and scale 50 give 4500 / 50 = 90. A missing level or a non-positive
			// scale gives -1.
			return level < 0 || scale <= 0 ? -1 : level * 100L / scale;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public boolean powerSave() {
		try {
			var p = app.getSystemService(PowerManager.class);
			// A missing manager or a failure is reported as power-save on.
			return p == null || p.isPowerSaveMode();
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public boolean onPower() {
		try {
			var i = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (i == null) return false;
			// a battery-less device is treated as mains-powered
			if (!i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) return true;
			// Any non-zero plugged value means some power source is connected; an absent extra
			// defaults to 0, which gives false.
			return i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void installUpdate(String path, String expectedSha256)
			throws IOException, NoSuchAlgorithmException {
		var apk = new File(path);
		// An unreadable file fails before either install path is taken.
		if (!apk.canRead()) throw new FileNotFoundException(path);
		if (Build.VERSION.SDK_INT >= 24) {
			// verify here and hand the file to the system installer
			var md = MessageDigest.getInstance("SHA-256");
			try (var in = new FileInputStream(apk)) {
				var b = new byte[65536];
				// Reads 64 KiB at a time until read returns no more bytes.
				for (int n; (n = in.read(b)) > 0; ) md.update(b, 0, n);
			}
			// A null expected hash is rejected; otherwise the hex digest is compared
			// case-insensitively.
			if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(AppUtils.toHex(md.digest())))
				throw new IOException("the update does not match its checksum");
			// commit writes synchronously, so the stored path is on disk before the install
			// activity is started.
			app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("path", apk.getAbsolutePath()).commit();
			// The read-grant flag lets the receiving activity open the content URI.
			app.startActivity(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(ApkProvider.updateUri, "application/vnd.android.package-archive")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
			return;
		}
		var installer = app.getPackageManager().getPackageInstaller();
		// Abandons every earlier session this app still owns before creating a new one; failures
		// there are ignored so they cannot block the update.
		for (var s : installer.getMySessions()) {
			try {
				installer.abandonSession(s.getSessionId());
			} catch (RuntimeException ignored) {}
		}
		var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(app.getPackageName());
		params.setSize(apk.length());
		var id = installer.createSession(params);
		try (var session = installer.openSession(id)) {
			try {
				// hash the bytes as they are written to the session
				var md = MessageDigest.getInstance("SHA-256");
				try (var in = new FileInputStream(apk); var out = session.openWrite("update.apk", 0, apk.length())) {
					var b = new byte[65536];
					for (int n; (n = in.read(b)) > 0; ) {
						md.update(b, 0, n);
						out.write(b, 0, n);
					}
					// Flushes the written bytes to storage before the stream is closed.
					session.fsync(out);
				}
				// refuse before commit on mismatch
				if (expectedSha256 == null || !expectedSha256.equalsIgnoreCase(AppUtils.toHex(md.digest())))
					throw new IOException("the update does not match its checksum");
				var intent = new Intent(app, app.albatross.vpn.Installer$Status.class);
				var flags = PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
				session.commit(PendingIntent.getBroadcast(app, id, intent, flags).getIntentSender());
			} catch (Exception e) {
				// Any failure, including a checksum mismatch, abandons the session and is
				// rethrown, so no partial session is committed.
				session.abandon();
				throw e;
			}
		}
	}

	@Override
	public void quit() {
		// Each UI request posts a task with an action code and returns at once; the work happens
		// later on the main thread.
		handler.post(new VpnActionTask(this, 4));
	}

	@Override
	public void openVPNSettings() {
		handler.post(new VpnActionTask(this, 2));
	}

	@Override
	public void openLocationSettings(String prompt) {
		handler.post(new ActionTask(this, prompt, 2));
	}

	@Override
	public void openURL(String link) {
		handler.post(new ActionTask(this, link, 3));
	}

	@Override
	public String lanAddrs() {
		var lan = new StringBuilder();
		try {
			for (var ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				var n = ni.getName();
				// Interfaces that are down, loopback, or whose names start with one of these
				// prefixes are skipped.
				if (!ni.isUp() || ni.isLoopback()
						|| n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("tun")
						|| n.startsWith("dummy") || n.startsWith("clat") || n.startsWith("v4-")
						|| n.startsWith("ppp")) continue;
				for (var a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
						if (lan.length() > 0) lan.append(',');
						lan.append(a.getHostAddress());
					}
				}
			}
		} catch (Exception ignore) {}
		return lan.toString();
	}

	@Override
	public void testerChanged(boolean on) {
		handler.post(new TesterToggle(this, on));
	}

	@Override
	public void setBadge(String tier) {
		handler.post(new ActionTask(this, tier, 0));
	}

	@Override
	public void startVPN() {
		handler.post(new VpnActionTask(this, 1));
	}

	@Override
	public void stopVPN() {
		handler.post(new VpnActionTask(this, 5));
	}

	@Override
	public void shareApp() {
		handler.post(new VpnActionTask(this, 3));
	}

	@Override
	public void shareText(String text) {
		handler.post(new ActionTask(this, text, 1));
	}

	@Override
	public int connectionOwner(int netProto, String srcAddr, int srcPort, String destAddr, int destPort) {
		// -2 is returned below Android Q, when the manager is missing, or on any exception such as
		// an address that fails to parse; otherwise the owning UID comes from the system.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -2;
		try {
			var m = app.getSystemService(ConnectivityManager.class);
			if (m == null) return -2;
			return m.getConnectionOwnerUid(netProto, AppUtils.parseSocketAddress(srcPort, srcAddr),
					AppUtils.parseSocketAddress(destPort, destAddr));
		} catch (Exception e) {
			return -2;
		}
	}

	@Override
	public String locationSetup() {
		try {
			var cr = app.getContentResolver();
			// "developer" means developer options are off and "" means this app is allowed to mock
			// locations; every other outcome, an exception included, gives "mock_app".
			if (Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 1)
				return "developer";
			var ops = app.getSystemService(AppOpsManager.class);
			if (ops.checkOpNoThrow("android:mock_location", Process.myUid(),
					app.getPackageName()) == AppOpsManager.MODE_ALLOWED)
				return "";
		} catch (Exception e) {}
		return "mock_app";
	}
}
