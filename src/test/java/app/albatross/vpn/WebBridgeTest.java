/*
 * Tests the object MainActivity registers on its web view as "AlbatrossNative": reading the cover
 * mode, storing page preferences within limits, opening screens by name and committing autofill
 * after sign-in. setUp builds the activity and fetches the bridge from the web view shadow; opened
 * reports the short class name of the next started activity, or null.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.autofill.AutofillManager;

import app.support.WebBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAutofillManager;

/** The page's bridge, window.AlbatrossNative (job 4). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
	MainActivity activity;
	WebBridge bridge;

	@Before public void setUp() {
		Device.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("AlbatrossNative");
	}

	String opened() {
		Intent i = shadowOf(activity).getNextStartedActivity();
		return i == null ? null : i.getComponent().getShortClassName();
	}

	@Test public void pageReadsCoverKeepsPrefsAndOpensScreens() {
		TunnelService.connectionMode = 2;
		assertEquals(2, bridge.cover());
		bridge.setPref("theme", "dark");
		assertEquals("dark", bridge.getPref("theme"));
		bridge.open("apps");
		assertEquals(".AppsActivity", opened());
		bridge.open("rules");
		assertEquals(".RulesActivity", opened());
	}

	@Test public void prefsKeepOnlyValidKeysAndValuesUpTo4096() {
		// Values may be up to 4096 characters and keys up to 64, made of letters, digits and
		// "-_.:"; any other write is dropped.
		String max = "a".repeat(4096), key64 = "k".repeat(64);
		bridge.setPref("long", max);
		bridge.setPref("tooLong", max + "a");
		bridge.setPref("gone", null);
		bridge.setPref(key64, "ok");
		bridge.setPref(key64 + "k", "no");
		bridge.setPref("a b", "no");
		bridge.setPref("", "no");
		bridge.setPref("ok-_.:A9", "yes");
		assertEquals(max, bridge.getPref("long"));
		// Missing keys read as "", so a rejected write, a null value and a null key all read
		// empty.
		assertEquals("", bridge.getPref("tooLong"));
		assertEquals("", bridge.getPref("gone"));
		assertEquals("ok", bridge.getPref(key64));
		assertEquals("yes", bridge.getPref("ok-_.:A9"));
		// Only "long", the 64-character key and "ok-_.:A9" were stored.
		assertEquals(3, activity.getSharedPreferences("page", 0).getAll().size());
		assertEquals("", bridge.getPref(null));
		bridge.open("settings");
		bridge.open(null);
		assertNull(opened());
	}

	/** Counts the autofill commits the bridge asks for. */
	@Implements(AutofillManager.class)
	public static class CountingAutofill extends ShadowAutofillManager {
		/**
		 * Static, so it is zeroed at the start of the test that uses it.
		 */
		static int commits;
		@Implementation protected void commit() { commits++; }
	}

	/**
	 * The counting shadow replaces AutofillManager for this test only.
	 */
	@Test @Config(shadows = CountingAutofill.class)
	public void signedInCommitsAutofill() {
		CountingAutofill.commits = 0;
		bridge.signedIn();
		assertEquals(1, CountingAutofill.commits);
	}
}
