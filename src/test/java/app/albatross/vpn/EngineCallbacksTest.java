/*
 * Drives the app's callbacks the way the engine would, by calling the captured Platform directly
 * and checking what Robolectric records on the Android side: started or stopped services and
 * activities, toasts, component enabled states, shared preferences and system readings. Each test
 * starts from Device.reset, then App.startEngine, then takes the Platform from ShadowMobile, so
 * every test gets its own engine object. Effects that the app posts to the main thread show only
 * after idle runs the due looper tasks. tunnelStarted and opened read Robolectric's queues of
 * started services and activities, and each read consumes what it takes, so the order of checks
 * inside a test matters.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import app.albatross.engine.mobile.Platform;
import app.albatross.engine.mobile.ShadowMobile;
import app.support.AppHolder;
import app.support.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** What the engine calls back in the app through the Platform App.startEngine hands it (job 5). */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
	/**
	 * The application under test, cast to App so the tests can call startEngine and read
	 * engineResult.
	 */
	App app;
	/**
	 * The Platform the app handed to the engine; the tests call its methods in place of the
	 * engine.
	 */
	Platform engine;

	/**
	 * Device.reset has to run before startEngine, so the static state left by an earlier test is
	 * cleared before this test's engine and Platform are set up.
	 */
	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
		app.startEngine();
		engine = ShadowMobile.platform();
	}

	/**
	 * Runs every task already due on the main looper without moving its clock; callbacks that post
	 * to the main thread take effect only after this.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Waits for the app to start TunnelService with this action (null for a bare start). */
	boolean tunnelStarted(String action) throws InterruptedException {
		// Polls up to 300 rounds with a 10 ms sleep, about three seconds, because the start may
		// arrive after the call returns. Every round drains the started-service queue, so intents
		// that don't match are consumed and a later call can't see them.
		for (int k = 0; k < 300; k++) {
			idle();
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				// A match needs the TunnelService class and the exact action; a null argument
				// matches only an intent that has no action.
				if (TunnelService.class.getName().equals(i.getComponent().getClassName())
						&& (action == null ? i.getAction() == null : action.equals(i.getAction()))) return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Runs the due main-looper tasks, then takes the next started activity from the application's
	 * queue, or null if there is none; each call consumes one.
	 */
	Intent opened() { idle(); return shadowOf(app).getNextStartedActivity(); }

	/**
	 * A null prepare result means consent is already given, so the tunnel is started with no
	 * action.
	 */
	@Test public void startVpnStartsTheTunnelOrAsksOrShowsTheDenial() throws Exception {
		ShadowVpnService.setPrepareResult(null);
		engine.startVPN();
		assertTrue(tunnelStarted(null));
		// Without consent and no screen up: the denial, and the engine is disconnected.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PROMPT"));
		engine.startVPN();
		idle();
		assertEquals(app.getString(R.string.vpn_denied), ShadowToast.getTextOfLatestToast());
		assertFalse(AppHolder.flagged);
		// The STOP action is how the tunnel is disconnected after the denial.
		assertTrue(tunnelStarted("app.albatross.vpn.STOP"));
		// With the main screen up: the flag is raised and the system prompt shown there.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		engine.startVPN();
		idle();
		assertTrue(AppHolder.flagged);
		// The consent prompt is started for a result with request code 1, and feeding RESULT_OK
		// back under that code must clear the flag and start the tunnel.
		assertEquals(1, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
		c.get().onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(AppHolder.flagged);
		assertTrue(tunnelStarted(null));
	}

	/**
	 * stopVPN sends STOP by itself; quit must also finish the main screen, send STOP again, exit
	 * with status 0 and leave engineResult null.
	 */
	@Test public void stopVpnAndQuit() throws Exception {
		engine.stopVPN();
		assertTrue(tunnelStarted("app.albatross.vpn.STOP"));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// quit ends the process with System.exit(0); a security manager refuses the exit so the
		// test JVM lives, and records it.
		AtomicInteger status = new AtomicInteger(-1);
		// The latch lets the test wait up to ten seconds, since the exit may come after quit
		// returns.
		CountDownLatch exited = new CountDownLatch(1);
		SecurityManager before = System.getSecurityManager();
		// Both checkPermission overrides allow everything, so installing this manager blocks only
		// the exit.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int code) {
				status.set(code);
				exited.countDown();
				throw new SecurityException("exit refused in the test");
			}
		});
		try {
			engine.quit();
			idle();
			assertTrue(exited.await(10, TimeUnit.SECONDS));
		} finally {
			// Restored in finally, so a failed await does not leave the exit-refusing manager in
			// place for later tests.
			System.setSecurityManager(before);
		}
		assertEquals(0, status.get());
		assertTrue(c.get().isFinishing());
		assertTrue(tunnelStarted("app.albatross.vpn.STOP"));
		assertNull(app.engineResult);
	}

	/**
	 * Reads the enabled setting of the component app.albatross.vpn.<cls>. DEFAULT means the app
	 * never set it; ENABLED and DISABLED mean the app switched it.
	 */
	int state(String cls) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "app.albatross.vpn." + cls));
	}

	@Test public void setBadgeSwitchesTheLauncherTierWhenTheAppIsStopped() {
		engine.setBadge("gold");
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherGold"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"));
		// An unknown tier falls back to the main entry.
		engine.setBadge("platinum");
		idle();
		// An unknown tier puts both the earlier tier alias and MainActivity back to DEFAULT rather
		// than leaving gold enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LauncherGold"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("MainActivity"));
		// While the main screen is started, the switch waits for onStop.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		engine.setBadge("vip");
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LauncherVip"));
		// pause then stop drives onStop, which applies the waiting tier without any idle.
		c.pause().stop();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherVip"));
		// A television keeps the main entry.
		shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
		engine.setBadge("silver");
		idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LauncherSilver"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("LauncherVip"));
	}

	@Test public void installUpdateChecksSha256ThenHandsTheApkToTheInstaller() throws Exception {
		File apk = new File(app.getCacheDir(), "update.apk");
		Files.write(apk.toPath(), "the new version".getBytes("UTF-8"));
		// The expected checksum is computed by the test with the same hex helper the app uses.
		String sha = AppUtils.toHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
		// The first bad value has the right length but different digits (first character dropped,
		// a 0 appended); the second is null. Both must be refused with IOException.
		for (String wrong : new String[] {sha.substring(1) + "0", null}) {
			try {
				engine.installUpdate(apk.getPath(), wrong);
				fail("installed with checksum " + wrong);
			} catch (IOException refused) {}
		}
		try {
			// A correct checksum on a file that doesn't exist fails with FileNotFoundException
			// before any hashing can succeed.
			engine.installUpdate(new File(app.getCacheDir(), "none.apk").getPath(), sha);
			fail("installed a missing file");
		} catch (FileNotFoundException missing) {}
		// The refused calls must leave no installer started and no stored update path.
		assertNull(opened());
		assertNull(app.getSharedPreferences("update", 0).getString("path", null));
		// The upper-case checksum is accepted, so the comparison ignores case.
		engine.installUpdate(apk.getPath(), sha.toUpperCase(Locale.ROOT));
		assertEquals(apk.getAbsolutePath(), app.getSharedPreferences("update", 0).getString("path", null));
		Intent install = opened();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(ApkProvider.updateUri, install.getData());
		assertEquals(ApkProvider.MIME, install.getType());
		// The installer gets a read grant on the provider URI, since it reads the file through
		// ApkProvider and not through the path.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test public void engineOpensSettingsLinksSharesAndTheTester() {
		engine.openVPNSettings();
		Intent guide = opened();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("killswitch", guide.getStringExtra("topic"));
		engine.openLocationSettings("developer");
		// The same strings that locationSetup returns below pick the settings screen: developer
		// opens device info, mock_app opens development settings.
		assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, opened().getAction());
		engine.openLocationSettings("mock_app");
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, opened().getAction());
		engine.openURL("https://example.org/help");
		assertEquals("https://example.org/help", opened().getDataString());
		engine.shareApp();
		// The started activity wraps the real share intent in EXTRA_INTENT, which carries the
		// APK's provider URI as its stream.
		Intent shared = opened().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ApkProvider.appUri, shared.getParcelableExtra(Intent.EXTRA_STREAM));
		engine.shareText("Try Albatross");
		assertEquals("Try Albatross", opened().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		// testerChanged saves the switch in the tester preferences and starts TesterService; false
		// stops it.
		engine.testerChanged(true);
		idle();
		assertTrue(app.getSharedPreferences("tester", 0).getBoolean("on", false));
		assertEquals(TesterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		engine.testerChanged(false);
		idle();
		assertEquals(TesterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// On a television the system's VPN settings open instead of the guide.
		shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
		engine.openVPNSettings();
		assertEquals(Settings.ACTION_VPN_SETTINGS, opened().getAction());
	}

	@Test public void engineReadsTheDevice() throws Exception {
		// Before any sticky battery broadcast exists, battery reports -1.
		assertEquals(-1, engine.battery());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// A level of 37 on a scale of 50 gives 37 * 100 / 50 = 74 percent.
		app.sendStickyBroadcast(battery);
		assertEquals(74, engine.battery());
		assertFalse(engine.onPower());
		// The same Intent object is changed and broadcast again, so the earlier level and scale
		// carry over.
		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		assertTrue(engine.onPower());
		// With no battery present the app counts as on power, and a scale of 0 makes battery
		// report -1 instead of a percentage.
		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_PRESENT, false)
				.putExtra(BatteryManager.EXTRA_SCALE, 0));
		assertTrue(engine.onPower());
		assertEquals(-1, engine.battery());

		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		assertTrue(engine.powerSave());
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
		assertFalse(engine.powerSave());

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// A mobile-type active network counts as metered; the Wi-Fi network set below does not.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(engine.metered());
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		assertTrue(engine.cellular());
		// The test changes caps after handing it to the shadow, and cellular() sees it: cellular
		// holds only while cellular is the sole transport.
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		assertFalse(engine.cellular());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(engine.metered());

		// Host names are never looked up: only addresses are asked about.
		assertEquals(-2, engine.connectionOwner(6, "example.org", 40000, "10.0.0.1", 443));

		// locationSetup asks for developer options first, then for the mock-location permission,
		// and returns an empty string once both are in place.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
		assertEquals("developer", engine.locationSetup());
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode("android:mock_location", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertEquals("mock_app", engine.locationSetup());
		shadowOf(ops).setMode("android:mock_location", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertEquals("", engine.locationSetup());
	}
}
