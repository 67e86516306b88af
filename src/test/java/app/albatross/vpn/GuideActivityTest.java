/*
 * Opens GuideActivity with each "topic" extra and checks its title, the last lines it shows, what
 * its buttons do, and the toasts it shows when the device can't do something. Pages are read and
 * clicked through the texts and click helpers of RulesActivityTest, and each test first clears
 * shared state with Device.reset.
 */
package app.albatross.vpn;

import static app.albatross.vpn.RulesActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
	@Before public void setUp() { Device.reset(); }

	/**
	 * Builds the activity with the topic extra and takes it through setup, so its views exist; a
	 * null topic stores a null extra.
	 */
	static GuideActivity open(String topic) {
		return Robolectric.buildActivity(GuideActivity.class,
				new Intent(Device.app(), GuideActivity.class).putExtra("topic", topic)).setup().get();
	}

	/** The last n texts of the page: its last step and its buttons. */
	static List<String> end(GuideActivity a, int n) {
		// Texts are collected in drawing order under the content view, so the last n are the final
		// step followed by the buttons; a page with fewer than n texts throws.
		List<String> t = RulesActivityTest.texts(a.findViewById(android.R.id.content));
		return t.subList(t.size() - n, t.size());
	}

	@Test public void fourTopicsWithTheirStepsAndButtons() {
		GuideActivity a = open("killswitch");
		assertEquals("Kill switch", a.getTitle().toString());
		assertEquals(List.of("4.  Turn on Block connections without VPN.", "Open VPN settings", "Done"), end(a, 3));
		click(a, "Open VPN settings");
		assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		click(a, "Done");
		assertTrue(a.isFinishing());

		a = open("tile");
		assertEquals("Quick settings tile", a.getTitle().toString());
		assertEquals(List.of("4.  Tap it to connect to your last location; touch and hold it to open the app.", "Done"), end(a, 2));
		a = open("widget");
		assertEquals("Add the widget", a.getTitle().toString());
		assertEquals(List.of("4.  Drag it where you want it.", "Add it for me", "Done"), end(a, 3));
		// A null topic shows the quick-actions page, the same page that the shortcuts topic shows
		// below with its pin button.
		a = open(null);
		assertEquals("Quick actions", a.getTitle().toString());
		assertEquals(List.of("5.  Drag any of them to the home screen to keep it there as its own icon.",
				"Pin Connect fastest to the home screen", "Done"), end(a, 3));
		click(a, "Pin Connect fastest to the home screen");
		// The pinned shortcut must open ShortcutActivity with the fastest-connect action under the
		// id fastest.
		ShortcutInfo pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		assertEquals("fastest", pinned.getId());
		assertEquals("app.albatross.vpn.sc.FASTEST", pinned.getIntent().getAction());
		assertEquals(ShortcutActivity.class.getName(), pinned.getIntent().getComponent().getClassName());
	}

	@Test public void buttonsExplainWhatTheDeviceCannotDo() {
		GuideActivity a = open("widget");
		click(a, "Add it for me");
		assertEquals("Your launcher cannot add it for you; use the steps above.", ShadowToast.getTextOfLatestToast());
		AppWidgetManager widgets = AppWidgetManager.getInstance(a);
		// By default the launcher doesn't support widget pinning, so the first click only toasts;
		// once support is turned on, the click adds one Widgets$Status instance.
		shadowOf(widgets).setRequestPinAppWidgetSupported(true);
		click(a, "Add it for me");
		assertEquals(1, widgets.getAppWidgetIds(new ComponentName(a, Widgets$Status.class)).length);

		a = open("shortcuts");
		shadowOf(a.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
		click(a, "Pin Connect fastest to the home screen");
		assertEquals("Your launcher cannot pin shortcuts.", ShadowToast.getTextOfLatestToast());

		// checkActivities makes Robolectric refuse activities that nothing resolves, so opening
		// VPN settings fails and the vpn_no_settings toast appears.
		shadowOf(Device.app()).checkActivities(true); // no screen handles the VPN settings
		a = open("killswitch");
		click(a, "Open VPN settings");
		assertEquals(a.getString(R.string.vpn_no_settings), ShadowToast.getTextOfLatestToast());
	}
}
