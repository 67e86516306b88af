/*
 * Application object that, when the process starts, creates notification channels, schedules a
 * repeating reminder broadcast, records version data for the what's-new feature, sets up push,
 * refreshes placed widgets and registers a network callback. startEngine is called separately and
 * starts the Go engine at most once per process, passing the current private DNS setting and a DNS
 * server chosen by firstDnsServer. Because startEngine is synchronized, concurrent callers wait
 * and then receive the cached engineResult.
 */
package app.albatross.vpn;

import a0.r_2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import app.albatross.engine.mobile.Mobile;

import app.support.AppHolder;
import app.support.MobileAction;
import app.support.NetworkChangeCallback;
import app.support.NetworkLinkCallback;
import app.support.NotificationFactory;
import app.support.StatusRecord;
import app.support.VpnHelpers;
import app.support.AppUtils;
import app.support.DeviceHelpers;

import compat.CompatApi;
import compat.NotificationChannels;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

import r0.f_2;
import r0.h_2;

public final class App extends Application {
	/**
	 * Null until startEngine has run; after that it holds the value returned by Mobile.start and
	 * acts as the started-once flag.
	 */
	public String engineResult;
	
	// First IPv4 DNS server, else the first non-link-local one.
	public static String firstDnsServer(LinkProperties lp) {
		// Null LinkProperties give null, and so does a list that holds only link-local servers;
		// the caller then falls back to a default.
		if (lp == null) return null;
		String v6 = null;
		for (final InetAddress a : lp.getDnsServers()) {
			if (a instanceof Inet4Address) return a.getHostAddress();
			if (v6 == null && !a.isLinkLocalAddress()) v6 = a.getHostAddress();
		}
		return v6;
	}
	
	// Starts the engine once per process; later calls return the first result.
	public final synchronized String startEngine() {
		if (engineResult == null) {
			final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
			// If the connectivity service is unavailable, network stays null and the widget and
			// private-DNS steps are skipped.
			final Network network = cm == null ? null : cm.getActiveNetwork();
			if (network != null) {
				final LinkProperties lp = cm.getLinkProperties(network);
				DeviceHelpers.reportNetwork(this, cm.getNetworkCapabilities(network), lp);
				// getPrivateDnsServerName exists only from API 28, and a null name is passed to
				// the engine as an empty string.
				if (Build.VERSION.SDK_INT >= 28 && lp != null) {
					final String privateDns = lp.getPrivateDnsServerName();
					Mobile.setPrivateDNS(privateDns == null ? "" : privateDns);
				}
			}
			final String filesDir = getFilesDir().getAbsolutePath();
			final String libDir = getApplicationInfo().nativeLibraryDir;
			final ConnectivityManager activeCm = getSystemService(ConnectivityManager.class);
			final Network active = activeCm.getActiveNetwork();
			// Stays null when there is no active network or no usable server, and start() then
			// receives 8.8.8.8.
			String dns = null;
			if (active != null) {
				dns = firstDnsServer(activeCm.getLinkProperties(active));
			}
			// The engine receives an AppHolder built on this Application as its Platform.
			engineResult = Mobile.start(filesDir, libDir, dns == null ? "8.8.8.8" : dns, new AppHolder(this));
			// A push that arrived before the engine ran is handled now.
			final SharedPreferences push = getSharedPreferences("push", Context.MODE_PRIVATE);
			if (push.getBoolean("pending", false)) {
				// The flag is removed before the worker thread starts, so a later process start
				// does not handle the same push a second time.
				push.edit().remove("pending").apply();
				new Thread(new MobileAction(1), "push").start();
			}
		}
		return engineResult;
	}
	
	@Override public final void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26, so all channel creation is inside this
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager nm = getSystemService(NotificationManager.class);
			final NotificationChannel tunnel = NotificationChannels.tunnelChannel(getString(R.string.channel_name));
			tunnel.setDescription(getString(R.string.channel_desc));
			NotificationChannels.disableSound(tunnel);
			NotificationChannels.clearVibration(tunnel);
			NotificationChannels.configureVibration(tunnel);
			NotificationChannels.hideBadge(tunnel);
			nm.createNotificationChannel(tunnel);
			final NotificationChannel updates = NotificationChannels.updatesChannel(getString(R.string.channel_updates));
			nm.createNotificationChannel(updates);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel whatsnew = NotificationFactory.createWhatsNewChannel(getString(R.string.channel_whatsnew));
				whatsnew.setDescription(getString(R.string.channel_whatsnew_desc));
				NotificationChannels.disableSound(whatsnew);
				NotificationChannels.clearVibration(whatsnew);
				NotificationChannels.configureVibration(whatsnew);
				nm.createNotificationChannel(whatsnew);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationChannel reminders = NotificationFactory.createRemindersChannel(getString(R.string.channel_reminders));
				reminders.setDescription(getString(R.string.channel_reminders_desc));
				NotificationFactory.enableBadge(reminders);
				nm.createNotificationChannel(reminders);
			}
		}
		// Repeating reminder check: first in an hour, then every three hours.
		final AlarmManager am = getSystemService(AlarmManager.class);
		// The same action, target and request code give an equal PendingIntent, so each process
		// start replaces the earlier alarm rather than adding another.
		final Intent tick = new Intent(this, Reminders$Receiver.class).setAction("app.albatross.vpn.reminders.CHECK");
		final PendingIntent tickPi = PendingIntent.getBroadcast(this, 70, tick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// RTC alarms do not wake the device, so a check can be delayed until the device is next
		// awake.
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, 10800000L, tickPi);
		try {
			final PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), 0);
			final StatusRecord whatsnew = AppUtils.loadWhatsNew(this);
			final long installed = current.firstInstallTime;
			// An app that was never updated has equal first-install and last-update times, which
			// marks a first install. For example, installed at 1000 and updated at 1000 gives
			// first = true.
			final boolean first = installed == current.lastUpdateTime;
			// A missing versionName is recorded as an empty string, so recordVersion never
			// receives null.
			final String version = current.versionName == null ? "" : current.versionName;
			final long now = System.currentTimeMillis();
			DeviceHelpers.updateWhatsNew(whatsnew, version, first, installed, now);
			AppUtils.saveWhatsNewState(this, whatsnew);
		} catch (PackageManager.NameNotFoundException nnfe) {}
		AppUtils.scheduleWhatsNew(this);
		VpnHelpers.watchNetworks(this);
		try {
			final Context appCtx = getApplicationContext();
			// Initialise the push service once if no app instance exists yet.
			final ArrayList<?> apps;
			// The values are copied while holding the lock on f_2.j, so the emptiness check works
			// on a stable snapshot.
			synchronized (f_2.j) {
				apps = new ArrayList<>(f_2.k.values());
			}
			if (apps.isEmpty()) {
				r_2.c("YOUR_FIREBASE_APP_ID", "ApplicationId must be set.");
				r_2.c("YOUR_FIREBASE_API_KEY", "ApiKey must be set.");
				f_2.e(appCtx, new h_2());
			}
			VpnHelpers.refreshFcmToken();
		} catch (RuntimeException re) {
			// Any runtime failure while setting up push only logs a warning, and startup
			// continues.
			Log.w("Albatross", "push: not available");
		}
		// Refresh any placed widgets with the current tunnel state.
		try {
			final AppWidgetManager wm = AppWidgetManager.getInstance(this);
			// Widgets are refreshed only when at least one Crown or Status widget is placed. A
			// runtime failure here is swallowed so that it does not stop startup.
			if (wm != null && (wm.getAppWidgetIds(new ComponentName(this, Widgets$Crown.class)).length > 0 || wm.getAppWidgetIds(new ComponentName(this, Widgets$Status.class)).length > 0)) {
				DeviceHelpers.updateWidgets(this, TunnelService.currentStateOf(this));
			}
		} catch (RuntimeException re) {
		}
		final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
		// Track network changes: the default-network callback on API 24+,
		// an internet-capable request before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			CompatApi.registerDefaultNetworkCallback(cm, new NetworkLinkCallback(this, cm));
		} else {
			cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), new NetworkChangeCallback(this, cm));
		}
	}
}
