/*
 * Robolectric tests that drive TunnelService through intents and then check what it leaves behind:
 * the status notification, the state number, the engine's glance, and what the VPN builder shadow
 * recorded. Engine inputs go in as system properties under "albatross.engine.", and tearDown
 * clears them after each test. setUp resets the Device harness, the reminder check time and the
 * VPN prepare result, so no test sees another's leftovers. Most steps go through send, which
 * asserts that startSafely accepted the intent and then lets Device settle the queued work before
 * anything is checked.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import app.albatross.engine.mobile.Mobile;
import app.albatross.engine.mobile.ShadowMobile;
import app.support.AppUtils;
import app.support.MockLocations;

import device.ShadowVpnServiceBuilder;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
	/**
	 * Every engine property a test may set; tearDown clears only these, so a name set with set()
	 * but missing here would carry over into later tests in the same JVM.
	 */
	static final String[] PROPS = {"signedIn", "expiresAt", "quotaBytes", "usedBytes", "dataLeft", "downRate",
			"upRate", "mockLocation", "update", "updateRequired", "bypassApps", "localAppsMoved"};
	final Application app = Device.app();
	final NotificationManager nm = app.getSystemService(NotificationManager.class);

	@Before public void setUp() {
		Device.reset();
		// Zeroed so reminder timing kept from an earlier test does not hold back the checks in
		// this one.
		AppUtils.lastCheck = 0;
		// A null prepare result makes VpnService.prepare report that no consent is needed, so a
		// connect goes ahead without any activity.
		ShadowVpnService.setPrepareResult(null);
	}

	@After public void tearDown() {
		for (String p : PROPS) System.clearProperty("albatross.engine." + p);
	}

	/**
	 * String.valueOf turns any value into text; for example set("dataLeft", 3L << 30) stores
	 * "3221225472".
	 */
	static void set(String name, Object value) {
		System.setProperty("albatross.engine." + name, String.valueOf(value));
	}

	void send(String action) {
		send(new Intent(action));
	}

	void send(Intent intent) {
		// The assertion fails the test as soon as the start is refused, before any settling hides
		// it.
		assertTrue(TunnelService.startSafely(app, intent));
		Device.settle();
	}

	Notification posted(int id) {
		// Returns the first active notification with the id, or null when none is posted.
		for (StatusBarNotification sbn : nm.getActiveNotifications()) if (sbn.getId() == id) return sbn.getNotification();
		return null;
	}

	/** The notification with this id as "title | text [actions]", or null. */
	String shown(int id) {
		Notification n = posted(id);
		if (n == null) return null;
		// Missing title or text is joined as the word "null" by string concatenation, so a
		// comparison shows which part is absent.
		StringBuilder s = new StringBuilder(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
		return s.toString();
	}

	/**
	 * As these tests use them: 0 off, 1 connecting, 2 connected, 3 paused.
	 */
	int state() {
		return TunnelService.currentStateOf(app).state;
	}

	void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		// A bare PackageInfo is enough for the package manager shadow to list the package as
		// installed, which the split-tunnel filtering checks.
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@Test public void connectShowsStatusThenDisconnects() {
		TunnelService.startSafely(app, new Intent("app.albatross.vpn.CONNECT").putExtra("country", "de").putExtra("last", false));
		// Runs only the service start without settling, so the Connecting notification and state 1
		// can be seen before the engine finishes.
		Device.runServices();
		assertEquals("Connecting\u2026 | Setting up a secure connection. [Cancel]", shown(1));
		assertEquals(1, state());
		Device.settle();
		assertEquals("de", Mobile.glance().getTarget());
		assertEquals("\uD83C\uDDE9\uD83C\uDDEA Connected \u00b7 Germany | All apps use Albatross. [Disconnect] [Change location] [Pause 15 min]", shown(1));
		assertEquals(2, state());
		// One tunnel address per IP family, default routes for both, the three private LAN ranges
		// excluded, and the app's own package kept outside the tunnel.
		assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876::1/126"), ShadowVpnServiceBuilder.addresses);
		assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.routes);
		assertEquals(List.of("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"), ShadowVpnServiceBuilder.excludedRoutes);
		assertEquals(List.of(app.getPackageName()), ShadowVpnServiceBuilder.disallowedApps);

		// Disconnecting stops the service, removes the status notification and leaves the engine
		// idle.
		send("app.albatross.vpn.DISCONNECT");
		assertNull(Device.service(TunnelService.class));
		assertNull(shown(1));
		assertEquals(0, state());
		assertEquals("idle", Mobile.glance().getStatus());
	}

	@Test public void tickerCachesAccountRemindsOffersMocksAndVibratesOnce() {
		// Captured before connecting; expiresAt is in seconds, so the plan ends one hour from now.
		long now = System.currentTimeMillis();
		set("signedIn", true);
		set("expiresAt", now / 1000 + 3600);
		set("quotaBytes", 10_000_000_000L);
		set("usedBytes", 2_000_000_000L);
		set("dataLeft", 3L << 30);
		set("downRate", 250_000);
		set("upRate", 1000);
		set("mockLocation", "52.5,13.4");
		set("update", "2.0");
		// Granted so that reminders and update offers are allowed to post.
		shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		send(new Intent("app.albatross.vpn.CONNECT"));
		Device.settle(3000);

		Notification status = posted(1);
		// dataLeft is 3 << 30 bytes, shown as "3 GB left".
		assertEquals("All apps use Albatross. 3 GB left.", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Rates are bytes per second shown as bits: 250,000 × 8 = 2,000,000 gives "2.0 Mb/s", and
		// 1,000 × 8 = 8,000 gives "8 kb/s".
		assertEquals("\u2193 2.0 Mb/s  \u2191 8 kb/s", status.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals(now / 1000 + 3600, app.getSharedPreferences("reminders", Context.MODE_PRIVATE).getLong("expires", 0));
		assertEquals(10_000_000_000L, app.getSharedPreferences("reminders", Context.MODE_PRIVATE).getLong("quota", 0));
		// An expiry one hour away posts the plan-end reminder under id 12.
		assertTrue(shown(12).startsWith("Your plan ends"));
		assertEquals("Albatross 2.0 is available | A new version is ready to install. [Install]", shown(2));
		// "52.5,13.4" is read as latitude then longitude, and three mock providers are set up.
		assertEquals(List.of(52.5, 13.4, 3), List.of(MockLocations.lat, MockLocations.lng, MockLocations.providers.size()));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		assertNotNull(shadowOf(vibrator).getVibrationAttributesFromLastVibration());

		// later ticks: no second vibration, no second reminder check within 5 minutes, the same
		// offer not again, a required one again
		ShadowVibrator.reset();
		// The offer and the reminder are cleared and the end_shown flag removed, so only the
		// service's own limits can stop them from coming back on the next ticks.
		nm.cancel(2);
		nm.cancel(12);
		app.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().remove("end_shown").commit();
		Device.settle(62_000);
		assertNull(shadowOf(vibrator).getVibrationAttributesFromLastVibration());
		assertNull(shown(2));
		assertNull(shown(12));
		set("updateRequired", true);
		Device.settle(60_000);
		assertEquals("Albatross 2.0 is available | This version is too old. Please update to keep using Albatross. [Install]", shown(2));

		set("mockLocation", "");
		Device.settle(2000);
		assertTrue(MockLocations.providers.isEmpty());
	}

	@Test public void pauseThenItsEndReconnectsOrNotifies() throws Exception {
		send("app.albatross.vpn.CONNECT");
		long before = System.currentTimeMillis();
		// actions[2] is the third button of the connected notification, Pause 15 min.
		posted(1).actions[2].actionIntent.send(); // Pause 15 min
		Device.settle();
		assertTrue(shown(1).startsWith("Paused | Reconnects at "));
		assertTrue(shown(1).endsWith(" [Reconnect now] [Change pause] [Stay off]"));
		assertEquals(3, state());
		assertEquals("idle", Mobile.glance().getStatus());
		AlarmManager am = app.getSystemService(AlarmManager.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// 15 minutes is 900,000 ms, with 2 s allowed for the time spent settling.
		assertEquals(before + 900_000, alarm.triggerAtTime, 2000);
		assertEquals(Pause$Receiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the pause alarm reconnects, back to state 2.
		shadowOf(am).fireAlarm(alarm);
		Device.settle();
		assertEquals(2, state());
		assertTrue(shown(1).contains("Connected"));

		// the end of a pause when the service may not start
		app.getSharedPreferences("pause", Context.MODE_PRIVATE).edit().putLong("until", before + 60_000).commit();
		// Both start calls throw the way a refused background start does; getApplicationContext
		// returns the wrapper itself, so code that switches to the application context still meets
		// the refusal.
		Context refusing = new ContextWrapper(app) {
			@Override public android.content.ComponentName startForegroundService(Intent i) { throw new IllegalStateException("background"); }
			@Override public android.content.ComponentName startService(Intent i) { throw new IllegalStateException("background"); }
			@Override public Context getApplicationContext() { return this; }
		};
		// Cleared because the connected run above may have set it, before the receiver is called
		// directly.
		TunnelService.serviceCreated = false;
		new Pause$Receiver().onReceive(refusing, new Intent());
		// When the service cannot start, the pause is still cleared and the user gets a Connect
		// notification under id 5.
		assertEquals(0, app.getSharedPreferences("pause", Context.MODE_PRIVATE).getLong("until", 0));
		assertEquals("The pause is over | Tap to connect Albatross again. [Connect]", shown(5));
	}

	@Test public void rebuildAppliesTheSplitModesAndRetriesWithoutLanRoutes() {
		String own = app.getPackageName();
		install("com.example.chat");
		install("com.example.bank");
		install("com.example.game");
		send("app.albatross.vpn.CONNECT");
		SharedPreferences split = app.getSharedPreferences("split", Context.MODE_PRIVATE);
		// Mode 2 with chat, an uninstalled package and the app's own package gives only chat:
		// uninstalled and own packages are dropped, and the engine gets no outside list.
		split.edit().putInt("mode", 2).putStringSet("apps", Set.of("com.example.chat", "com.example.gone", own)).commit();
		send("app.albatross.vpn.REBUILD");
		assertEquals(List.of("com.example.chat"), ShadowVpnServiceBuilder.allowedApps);
		assertEquals(List.of(), ShadowVpnServiceBuilder.disallowedApps);
		assertEquals("", ShadowMobile.outsideApps);
		assertTrue(shown(1).contains("Only the apps you chose use Albatross."));

		// Mode 1 keeps the own package and bank outside the tunnel, and only bank is passed to the
		// engine.
		split.edit().putInt("mode", 1).putStringSet("apps", Set.of("com.example.bank")).commit();
		send("app.albatross.vpn.REBUILD");
		assertEquals(List.of(), ShadowVpnServiceBuilder.allowedApps);
		assertEquals(List.of(own, "com.example.bank"), ShadowVpnServiceBuilder.disallowedApps);
		assertEquals("com.example.bank", ShadowMobile.outsideApps);
		assertTrue(shown(1).contains("All apps use Albatross, except the ones you chose."));

		// none of the chosen apps installed: the engine's bypass rules decide
		split.edit().putInt("mode", 2).putStringSet("apps", Set.of("com.example.gone")).commit();
		set("bypassApps", "com.example.ga");
		send("app.albatross.vpn.REBUILD");
		assertEquals(List.of(), ShadowVpnServiceBuilder.allowedApps);
		assertEquals(List.of(own, "com.example.game"), ShadowVpnServiceBuilder.disallowedApps);
		assertTrue(shown(1).contains("All apps use Albatross, except your local apps."));

		// When the builder refuses excluded routes, the service builds exactly once more without
		// them, keeps the full default routes and stays connected.
		ShadowVpnServiceBuilder.refuseExcludedRoutes = true;
		int built = ShadowVpnServiceBuilder.established;
		send("app.albatross.vpn.REBUILD");
		assertEquals(built + 1, ShadowVpnServiceBuilder.established);
		assertEquals(List.of(), ShadowVpnServiceBuilder.excludedRoutes);
		assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.routes);
		assertEquals(2, state());
	}

	@Test public void systemBareToggleSwitchStopAndRebuildStarts() {
		// nothing to rebuild, nothing for always-on to resume: the service goes again
		send("app.albatross.vpn.REBUILD");
		assertNull(Device.service(TunnelService.class));
		send(new Intent(VpnService.SERVICE_INTERFACE));
		assertNull(Device.service(TunnelService.class));

		send("app.albatross.vpn.TOGGLE");
		assertEquals(2, state());
		send("app.albatross.vpn.SWITCH");
		assertEquals("Netherlands #2", Mobile.glance().getTargetName());

		// While paused, neither a system VPN start nor STOP builds a tunnel, and the pause
		// notification stays.
		send("app.albatross.vpn.PAUSE");
		int built = ShadowVpnServiceBuilder.established;
		send(new Intent(VpnService.SERVICE_INTERFACE));
		send("app.albatross.vpn.STOP");
		assertEquals(built, ShadowVpnServiceBuilder.established);
		assertTrue(shown(1).startsWith("Paused"));
		// TOGGLE while paused turns everything off.
		send("app.albatross.vpn.TOGGLE");
		assertNull(Device.service(TunnelService.class));
		assertNull(shown(1));
		assertEquals(0, state());

		// a bare restart tidies a stale pause, builds the tunnel and rebuilds it when local apps moved
		app.getSharedPreferences("pause", Context.MODE_PRIVATE).edit().putLong("until", System.currentTimeMillis() + 60_000).commit();
		set("localAppsMoved", true);
		ShadowVpnServiceBuilder.refuseExcludedRoutes = true;
		// An intent with no action is a bare restart: one build, plus one rebuild because
		// localAppsMoved is set, gives built + 2.
		send(new Intent());
		assertEquals(built + 2, ShadowVpnServiceBuilder.established);
		assertEquals(List.of(), ShadowVpnServiceBuilder.excludedRoutes);
		assertEquals(2, state());

		// always-on start after the process died while connected: the engine resumes
		System.clearProperty("albatross.engine.localAppsMoved");
		// Stops while connected, so the following system start stands for always-on after the
		// process died; it reconnects with one more build.
		send("app.albatross.vpn.STOP");
		assertNull(Device.service(TunnelService.class));
		send(new Intent(VpnService.SERVICE_INTERFACE));
		assertEquals(2, state());
		assertEquals(built + 3, ShadowVpnServiceBuilder.established);
	}
}
