/*
 * Tests ShortcutActivity, which maps each "app.albatross.vpn.sc." action to an intent for
 * TunnelService or to a screen and then closes. Connecting first needs VPN consent: the activity
 * asks through the consent screen with request code 1 and only starts the service once the result
 * is OK. ShadowVpnService.setPrepareResult(null) makes prepare report consent already given. After
 * a connect settles, the app publishes a dynamic shortcut for the connected location, and only
 * when that location is new.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Launcher shortcuts (ShortcutActivity) and the dynamic shortcut to the connected location. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
	@Before public void setUp() { Device.reset(); }

	/**
	 * Builds the activity for the action with the "country" extra only when one is given.
	 */
	static ShortcutActivity open(String action, String country) {
		Intent i = new Intent(Device.app(), ShortcutActivity.class).setAction("app.albatross.vpn.sc." + action);
		if (country != null) i.putExtra("country", country);
		return Robolectric.buildActivity(ShortcutActivity.class, i).setup().get();
	}

	static Intent nextService() {
		return shadowOf(Device.app()).getNextStartedService();
	}

	static Intent nextActivity() {
		return shadowOf(Device.app()).getNextStartedActivity();
	}

	static boolean vpnAllowed() {
		return Device.app().getSharedPreferences("app", 0).getBoolean("vpn_allowed", false);
	}

	static List<ShortcutInfo> dynamic() {
		return Device.app().getSystemService(ShortcutManager.class).getDynamicShortcuts();
	}

	// The fastest-location shortcut asks for VPN consent, then connects; the location it connects
	// to becomes a dynamic shortcut.
	@Test public void fastestAsksConsentThenConnects() {
		ShortcutActivity a = open("FASTEST", null);
		// Without consent the activity waits for the consent result, starting no service and
		// staying open.
		ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, consent.requestCode);
		assertNull(nextService());
		assertFalse(a.isFinishing());
		// Consent is now given, so checks that follow the result see it as allowed.
		ShadowVpnService.setPrepareResult(null);
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertTrue(vpnAllowed());
		// Peeking leaves the intent queued, so the settle below still runs the service.
		Intent connect = shadowOf(Device.app()).peekNextStartedService();
		assertEquals("app.albatross.vpn.CONNECT", connect.getAction());
		// The fastest location is a connect with an empty country and "last" false.
		assertEquals("", connect.getStringExtra("country"));
		assertFalse(connect.getBooleanExtra("last", true));
		Device.settle();
		assertEquals(2, TunnelService.currentState.state);
		ShortcutInfo sc = dynamic().get(0);
		// The dynamic shortcut names the location reached, here the Netherlands, and reconnects to
		// it with the upper-case code.
		assertEquals("Netherlands", sc.getShortLabel());
		assertEquals("app.albatross.vpn.sc.CONNECT", sc.getIntent().getAction());
		assertEquals("NL", sc.getIntent().getStringExtra("country"));
	}

	// A denied consent, a consent screen that cannot open and a service that cannot start each
	// tell the user and start nothing.
	@Test public void consentDeniedOrMissingStartsNothing() {
		ShortcutActivity a = open("CONNECT", "de");
		// A cancelled consent finishes with the denied toast, saves nothing and starts no service.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.vpn_denied), ShadowToast.getTextOfLatestToast());
		assertFalse(vpnAllowed());
		assertNull(nextService());

		// checkActivities makes starting an activity fail when nothing resolves it, so the consent
		// screen cannot open and the no-prompt toast shows.
		shadowOf(Device.app()).checkActivities(true);
		a = open("CONNECT_LAST", null);
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.vpn_no_prompt), ShadowToast.getTextOfLatestToast());
		assertNull(nextService());
	}

	// With consent given, each action sends its intent at once.
	@Test public void actionsWithConsent() {
		ShadowVpnService.setPrepareResult(null);
		open("CONNECT_LAST", null);
		Intent i = nextService();
		assertEquals("app.albatross.vpn.CONNECT", i.getAction());
		assertTrue(i.getBooleanExtra("last", false));
		// The country is passed as given, lower case here.
		open("CONNECT", "de");
		i = nextService();
		assertEquals("de", i.getStringExtra("country"));
		assertFalse(i.getBooleanExtra("last", true));
		open("TOGGLE", null);
		assertEquals("app.albatross.vpn.TOGGLE", nextService().getAction());

		// Nothing to disconnect while off; a pause can be ended.
		assertTrue(open("DISCONNECT", null).isFinishing());
		// DISCONNECT with the tunnel off and no pause sends nothing and shows the not-connected
		// toast.
		assertNull(nextService());
		assertEquals(Device.app().getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		// A pause end time in the future is enough for DISCONNECT to be sent.
		Device.app().getSharedPreferences("pause", 0).edit().putLong("until", System.currentTimeMillis() + 60000).commit();
		open("DISCONNECT", null);
		assertEquals("app.albatross.vpn.DISCONNECT", nextService().getAction());

		// Screen shortcuts start the Open component with the view to show; only the speed view
		// sets "start" to true.
		open("LOCATIONS", null);
		i = nextActivity();
		assertEquals("app.albatross.vpn.Open", i.getComponent().getClassName());
		assertEquals("locations", i.getStringExtra("view"));
		assertFalse(i.getBooleanExtra("start", true));
		open("SPEED", null);
		i = nextActivity();
		assertEquals("speed", i.getStringExtra("view"));
		assertTrue(i.getBooleanExtra("start", false));
	}

	// The pause dialog's five choices: three pauses, reconnect and stay off; picking one closes it.
	@Test public void pauseChoices() {
		String[] actions = {"PAUSE", "PAUSE", "PAUSE", "CONNECT", "DISCONNECT"};
		int[] minutes = {5, 15, 60};
		// Each choice needs a fresh activity, since picking any item closes it.
		for (int item = 0; item < 5; item++) {
			ShortcutActivity a = open("PAUSE", null);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(5, d.getListView().getAdapter().getCount());
			shadowOf(d).clickOnItem(item);
			// The click handler runs from the main looper, so it is idled before the service
			// intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = nextService();
			assertEquals("app.albatross.vpn." + actions[item], i.getAction());
			// Items 0 to 2 pause for 5, 15 and 60 minutes; item 3 reconnects to the last location.
			if (item < 3) assertEquals(minutes[item], i.getIntExtra("minutes", 0));
			if (item == 3) assertTrue(i.getBooleanExtra("last", false));
			assertTrue(a.isFinishing());
		}
	}

	// The widget is pinned where the launcher can, else its guide opens; the tile prompt's answer
	// closes the activity, and a failed prompt opens the tile guide.
	@Test public void pinWidgetAndAddTile() {
		assertTrue(open("PIN_WIDGET", null).isFinishing());
		assertEquals("widget", nextActivity().getStringExtra("topic"));
		shadowOf(AppWidgetManager.getInstance(Device.app())).setRequestPinAppWidgetSupported(true);
		// Where the launcher can pin, the widget is requested and no guide opens.
		assertTrue(open("PIN_WIDGET", null).isFinishing());
		assertNull(nextActivity());

		ShortcutActivity a = open("ADD_TILE", null);
		// The tile request names the ConnectTile service, and the activity stays open until the
		// prompt is answered.
		assertEquals(ConnectTile.class.getName(), device.ShadowStatusBarManager.requested.getClassName());
		assertFalse(a.isFinishing());
		// 2 is the added answer: the activity closes without opening a guide.
		device.ShadowStatusBarManager.answer(2);
		Device.settle(100);
		assertTrue(a.isFinishing());
		assertNull(nextActivity());
		a = open("ADD_TILE", null);
		// 1001 falls in the 1000-and-up error range, so the tile guide opens.
		device.ShadowStatusBarManager.answer(1001);
		Device.settle(100);
		assertTrue(a.isFinishing());
		assertEquals("tile", nextActivity().getStringExtra("topic"));
	}

	// The location shortcut is published once per newly connected location, not on every connect.
	@Test public void locationShortcutOncePerLocation() {
		ShadowVpnService.setPrepareResult(null);
		open("CONNECT", "nl");
		Device.settle();
		assertEquals("NL", dynamic().get(0).getIntent().getStringExtra("country"));
		// The shortcuts are cleared so that a second publish for the same location would show.
		Device.app().getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
		open("DISCONNECT", null);
		Device.settle();
		open("CONNECT", "nl");
		Device.settle();
		assertEquals(2, TunnelService.currentState.state);
		// Reconnecting to the same location connects but publishes nothing, since the location has
		// not changed.
		assertTrue(dynamic().isEmpty());
		open("DISCONNECT", null);
		Device.settle();
		open("CONNECT", "de");
		Device.settle();
		// A different location publishes its own shortcut.
		assertEquals("Germany", dynamic().get(0).getShortLabel());
	}
}
