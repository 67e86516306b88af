/*
 * Tests RulesActivity, the screen of automatic-connection rules, by clicking its views found by
 * their text. Switches save booleans in the "rules" preferences and register or unregister one
 * network watch, a PendingIntent callback on ConnectivityManager. The network switches also ask
 * for the battery exemption when the app lacks it. The trusted Wi-Fi list needs the location
 * permission before it can read the network's name. The pause buttons and the links to other
 * screens, the widget and the quick settings tile are checked through the intents they start.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import device.ShadowStatusBarManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
	static final String WIFI = "On Wi-Fi you have not trusted\nCafes, hotels, airports";
	static final String BOOT = "When the phone starts\nAlways-on VPN, if you turned it on, goes first";

	@Before public void setUp() { Device.reset(); }

	/**
	 * Collects the text of every TextView under the view, in view order, so rows read as name then
	 * button.
	 */
	static List<String> texts(View v) {
		List<String> t = new ArrayList<>();
		for (TextView x : Device.views(v, TextView.class)) t.add(x.getText().toString());
		return t;
	}

	/** The screen's view that reads text, or null. */
	static TextView find(Activity a, String text) {
		return Device.find(a.getWindow().getDecorView(), text);
	}

	static void click(Activity a, String text) {
		assertNotNull("shows " + text, find(a, text));
		find(a, text).performClick();
	}

	static Intent nextActivity() { return shadowOf(Device.app()).getNextStartedActivity(); }

	static boolean rule(String name) { return Device.app().getSharedPreferences("rules", 0).getBoolean(name, false); }

	/**
	 * Counts the network watches the app has registered as PendingIntent callbacks.
	 */
	static int watches() {
		return shadowOf(Device.app().getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().size();
	}

	@Test public void switchesSaveRulesWatchNetworksAndAskForBattery() {
		RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		// Turning on the Wi-Fi rule saves it, adds one watch, and, with no battery exemption yet,
		// opens the system's exemption request for this package.
		click(a, WIFI);
		assertTrue(rule("wifi"));
		assertEquals(1, watches());
		Intent battery = nextActivity();
		assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
		assertEquals("package:app.albatross.vpn", battery.getDataString());
		// Already exempt: no prompt; the watch is replaced, not doubled.
		PowerManager power = a.getSystemService(PowerManager.class);
		shadowOf(power).setIgnoringBatteryOptimizations(a.getPackageName(), true);
		click(a, "On mobile data");
		assertTrue(rule("mobile"));
		// A second network rule still leaves one watch, so the rules share a single registration.
		assertEquals(1, watches());
		assertNull(nextActivity());
		click(a, WIFI);
		assertFalse(rule("wifi"));
		// The watch stays while the mobile rule is on and goes once no network rule is left.
		assertEquals(1, watches());
		click(a, "On mobile data");
		assertEquals(0, watches());
		shadowOf(power).setIgnoringBatteryOptimizations(a.getPackageName(), false);
		// The boot rule saves without adding a watch or asking for the exemption, even with the
		// app not exempt.
		click(a, BOOT);
		assertTrue(rule("boot"));
		assertEquals(0, watches());
		assertNull(nextActivity());
		// A new screen starts from the saved rules.
		a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		assertTrue(((android.widget.Switch) find(a, BOOT)).isChecked());
	}

	static void onWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) shadowOf(info).setSSID(ssid); // shown quoted, as Android does
		shadowOf(Device.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	@Test public void trustedWifiAsksForLocationThenAddsListsSortedAndRemoves() {
		RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		onWifi("Home");
		// Without the location permission, the first tap only opens an explaining dialog; its
		// positive button then asks for fine location.
		click(a, "Trust the Wi-Fi I am on");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("See the Wi-Fi's name", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
		// The user grants it: Android hands the result back and the network is trusted.
		shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission result is passed to the activity by hand, and the granted result adds
		// "Home", the network still set.
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		onWifi("Cafe");
		click(a, "Trust the Wi-Fi I am on");
		// Trusting the same network twice leaves a single entry.
		click(a, "Trust the Wi-Fi I am on");
		// Each row is the name then its Remove button, sorted by name, so "Cafe" comes before
		// "Home".
		assertEquals(List.of("Cafe", "Remove", "Home", "Remove"), texts(a.trustedList));
		onWifi(null);
		click(a, "Trust the Wi-Fi I am on");
		// With no name readable, nothing is added and a toast explains why.
		assertEquals("Connect to the Wi-Fi first (and turn Location on).", ShadowToast.getTextOfLatestToast());
		((ViewGroup) a.trustedList.getChildAt(0)).getChildAt(1).performClick();
		// The first row's second child is its Remove button; removing "Cafe" also updates the
		// saved "trusted" set.
		assertEquals(List.of("Home", "Remove"), texts(a.trustedList));
		assertEquals(java.util.Set.of("Home"), Device.app().getSharedPreferences("rules", 0).getStringSet("trusted", null));
		((ViewGroup) a.trustedList.getChildAt(0)).getChildAt(1).performClick();
		// An empty list shows a single placeholder line instead of rows.
		assertEquals(List.of("None yet: every Wi-Fi counts as untrusted."), texts(a.trustedList));
	}

	@Test public void pauseButtonsOnlyWhileOnAndSendPause() {
		RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		// No pause buttons show unless the "pause" preferences hold an "until" time; a new screen
		// is built after setting it, since the buttons are chosen at creation.
		assertNull(find(a, "15 min"));
		Device.app().getSharedPreferences("pause", 0).edit().putLong("until", System.currentTimeMillis() + 60_000).commit();
		a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		assertNotNull(find(a, "1 h"));
		// A pause button starts TunnelService with PAUSE and its minutes, then closes the screen.
		click(a, "15 min");
		Intent pause = shadowOf(Device.app()).getNextStartedService();
		assertEquals(TunnelService.class.getName(), pause.getComponent().getClassName());
		assertEquals("app.albatross.vpn.PAUSE", pause.getAction());
		assertEquals(15, pause.getIntExtra("minutes", 0));
		assertTrue(a.isFinishing());
	}

	static String guide(Intent i) {
		assertEquals(GuideActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("topic");
	}

	@Test public void linksOpenTheirScreens() {
		RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
		click(a, "Kill switch: no internet without the VPN");
		assertEquals("killswitch", guide(nextActivity()));
		click(a, "Apps that use the VPN (split tunnelling)");
		assertEquals(AppsActivity.class.getName(), nextActivity().getComponent().getClassName());
		click(a, "Quick actions on the icon");
		assertEquals("shortcuts", guide(nextActivity()));
		// The widget: the guide when the launcher cannot pin, else the launcher places it.
		click(a, "Add the widget");
		// The pin-support flag decides between the guide and pinning; once pinning is allowed, one
		// status widget is bound and no activity starts.
		assertEquals("widget", guide(nextActivity()));
		AppWidgetManager widgets = AppWidgetManager.getInstance(a);
		shadowOf(widgets).setRequestPinAppWidgetSupported(true);
		click(a, "Add the widget");
		assertNull(nextActivity());
		assertEquals(1, widgets.getAppWidgetIds(new ComponentName(a, Widgets$Status.class)).length);
		// The tile: the system prompt; the guide only when the prompt cannot be shown.
		click(a, "Add the quick settings tile");
		// answer returns true when a pending add-tile request received the answer, and idling the
		// main looper runs the app's callback.
		assertTrue(ShadowStatusBarManager.answer(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
		ShadowLooper.idleMainLooper();
		assertNull(nextActivity());
		click(a, "Add the quick settings tile");
		assertTrue(ShadowStatusBarManager.answer(StatusBarManager.TILE_ADD_REQUEST_ERROR_NO_STATUS_BAR_SERVICE));
		ShadowLooper.idleMainLooper();
		// An error answer sends the user to the tile guide instead.
		assertEquals("tile", guide(nextActivity()));
	}
}
