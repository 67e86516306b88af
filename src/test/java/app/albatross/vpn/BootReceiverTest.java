/*
 * Robolectric tests of what the boot receiver starts. deliver sends one action to the receiver and
 * drains the service starts that follow. nextService formats each start as short class name,
 * action and a "last" marker. engineSaved writes the engine's saved settings so a test can mark it
 * connected. The tests cover boot with the rules on, the cases that must not reconnect, and
 * resuming on a TV.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import app.albatross.engine.mobile.ShadowMobile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	@Before public void setUp() { Device.reset(); }

	/** Android delivers action to the boot receiver; gives the services started then. */
	static List<String> deliver(String action) {
		// An explicit intent, so only the boot receiver gets it.
		Device.app().sendBroadcast(new Intent(action).setClass(Device.app(), BootReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> started = new ArrayList<>();
		// Each call takes one queued start, so the loop empties the queue in order.
		for (String s; (s = nextService()) != null; ) started.add(s);
		return started;
	}

	/** The next service start the app asked for, as class, action and "last", or null. */
	static String nextService() {
		Intent i = shadowOf(Device.app()).getNextStartedService();
		// For example, a TunnelService start with the connect action and last true gives
		// ".TunnelService app.albatross.vpn.CONNECT last"; the short name keeps a leading dot for
		// classes in the app's package.
		return i == null ? null : i.getComponent().getShortClassName() + (i.getAction() == null ? "" : " " + i.getAction())
				+ (i.getBooleanExtra("last", false) ? " last" : "");
	}

	/** What the engine saved before the phone went off or the app was updated. */
	static void engineSaved(String json) throws Exception {
		File dir = new File(Device.app().getFilesDir(), "albatross");
		dir.mkdirs();
		// Lands in files/albatross/settings.json; the tests write only the "connected" flag.
		Files.writeString(new File(dir, "settings.json").toPath(), json);
	}

	@Test public void bootWatchesSchedulesRestartsTheTesterAndReconnects() {
		Device.app().getSharedPreferences("rules", 0).edit().putBoolean("boot", true).putBoolean("wifi", true).commit();
		Device.app().getSharedPreferences("tester", 0).edit().putBoolean("on", true).commit();
		Device.app().getSharedPreferences("whatsnew", 0).edit().putBoolean("running", true).commit();
		shadowOf(Device.app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
		AlarmManager alarms = Device.app().getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation); // a reboot drops them
		ShadowVpnService.setPrepareResult(null);
		// The tester restarts before the tunnel reconnects, and the tunnel start has last set.
		assertEquals(List.of(".TesterService", ".TunnelService app.albatross.vpn.CONNECT last"),
				deliver(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, RulesActivityTest.watches());
		ShadowAlarmManager.ScheduledAlarm tip = shadowOf(alarms).getNextScheduledAlarm();
		// Every alarm was cancelled first, so this tip alarm was set by the receiver.
		assertEquals("app.albatross.vpn.whatsnew.POST", shadowOf(tip.operation).getSavedIntent().getAction());
	}

	@Test public void reconnectsOnlyWithTheBootRuleOrAfterAnUpdateWhileConnected() throws Exception {
		// The locked boot action starts nothing, even before any rule is set.
		assertEquals(List.of(), deliver("android.intent.action.LOCKED_BOOT_COMPLETED"));
		Device.app().getSharedPreferences("rules", 0).edit().putBoolean("boot", true).commit();
		assertEquals("no consent", List.of(), deliver(Intent.ACTION_BOOT_COMPLETED));
		ShadowVpnService.setPrepareResult(null);
		Device.app().getSharedPreferences("app", 0).edit().putBoolean("vpn_allowed", true).commit(); // as the app saw it
		Device.app().getSharedPreferences("rules", 0).edit().putBoolean("boot", false).commit();
		assertEquals("boot rule off", List.of(), deliver(Intent.ACTION_BOOT_COMPLETED));
		// An update starts nothing while the engine has saved no connected state.
		assertEquals("not connected before", List.of(), deliver(Intent.ACTION_MY_PACKAGE_REPLACED));
		engineSaved("{\"connected\":true}");
		// A saved connected state does not reconnect on boot while the boot rule is off.
		assertEquals("connected not on boot", List.of(), deliver(Intent.ACTION_BOOT_COMPLETED));
		// After an update it does reconnect, since the engine was connected.
		assertEquals(List.of(".TunnelService app.albatross.vpn.CONNECT last"), deliver(Intent.ACTION_MY_PACKAGE_REPLACED));
		// A non-null prepare result means consent must be asked for again.
		ShadowVpnService.setPrepareResult(new Intent());
		assertEquals("consent withdrawn", List.of(), deliver(Intent.ACTION_MY_PACKAGE_REPLACED));
		engineSaved("{\"connected\":false}");
		ShadowVpnService.setPrepareResult(null);
		// Even with consent back, an update after a saved disconnect starts nothing.
		assertEquals(List.of(), deliver(Intent.ACTION_MY_PACKAGE_REPLACED));
	}

	@Test public void onTvResumesTheEngineWhenItWasConnected() throws Exception {
		shadowOf(Device.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		engineSaved("{\"connected\":true}");
		assertEquals("no consent", List.of(), deliver(Intent.ACTION_BOOT_COMPLETED));
		Device.settle();
		// Without consent, the engine saw no platform.
		assertNull(ShadowMobile.platform());
		ShadowVpnService.setPrepareResult(null);
		deliver(Intent.ACTION_BOOT_COMPLETED);
		// The engine starts on the receiver's own thread: give it real time.
		for (int k = 0; k < 200 && TunnelService.currentStateOf(Device.app()).state != 2; k++) Device.settle(500);
		// The started engine's page address on the loopback host.
		assertTrue(((App) Device.app()).engineResult.startsWith("http://127.0.0.1:"));
		assertEquals(2, TunnelService.currentStateOf(Device.app()).state);
	}
}
