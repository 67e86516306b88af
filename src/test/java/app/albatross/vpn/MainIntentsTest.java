/*
 * Checks how MainActivity handles intents through the alias from openIntent compared with intents
 * sent to the activity class directly, covering views, connect, counted taps and notification
 * taps. It also checks the retry schedule of the script that asks the page to show a view. launch
 * runs Device.settle for two seconds so background work and posted tasks finish before the
 * asserts. pageLoads stands in for the WebView finishing its page, which releases views held back
 * until then.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;

import app.albatross.engine.mobile.ShadowMobile;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/** Intents to the main screen (job 3) and the retries of the page's view. */
@RunWith(RobolectricTestRunner.class)
public class MainIntentsTest {
	@Before public void setUp() { Device.reset(); }

	/**
	 * The alias intent; several tests compare it with a plain intent to MainActivity, whose view,
	 * connect and count extras are ignored.
	 */
	static Intent open() {
		return MainActivity.openIntent(Device.app());
	}

	static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Device.settle();
		return c;
	}

	/** The WebView reports the page it was given as loaded. */
	static ShadowWebView pageLoads(MainActivity a) {
		// Calls onPageFinished with the URL the activity last loaded, as the WebView would once
		// the page is up.
		ShadowWebView web = shadowOf(a.webView);
		web.getWebViewClient().onPageFinished(a.webView, web.getLastLoadedUrl());
		return web;
	}

	/**
	 * The exact script MainActivity evaluates to show a view; it yields false when the page has no
	 * albatrossShow yet.
	 */
	static String show(String view, boolean start) {
		return "window.albatrossShow ? albatrossShow('" + view + "', " + start + ") : false";
	}

	@Test public void openAliasShowsViewWithItsStartFlag() {
		// Before the page has loaded, the view waits for onPageFinished, with its start flag.
		ActivityController<MainActivity> c = launch(open().putExtra("view", "speed").putExtra("start", true));
		// The view is held back until the page has loaded, so no script has run yet.
		assertNull(shadowOf(c.get().webView).getLastEvaluatedJavascript());
		ShadowWebView web = pageLoads(c.get());
		assertEquals(show("speed", true), web.getLastEvaluatedJavascript());
		// Once the page is up, a later intent shows its view at once, letters only.
		c.newIntent(open().putExtra("view", "Rules-1"));
		assertEquals(show("ules", false), web.getLastEvaluatedJavascript());
		// A view sent to MainActivity itself, not through the alias, is ignored.
		c.newIntent(new Intent(Device.app(), MainActivity.class).putExtra("view", "locations"));
		assertEquals(show("ules", false), web.getLastEvaluatedJavascript());
	}

	/**
	 * Each answer other than true schedules the same script again 500 ms later: at 499 ms the
	 * callback is unchanged, and at 500 ms a new call appears. The loop stops when no new call
	 * comes, after 10 retries.
	 */
	@Test public void showRetriesTenTimesUntilThePageAnswers() {
		ActivityController<MainActivity> c = launch(open());
		ShadowWebView web = pageLoads(c.get());
		c.get().showPage("locations", true, 0);
		int retries = 0;
		for (ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback(); retries < 20; retries++) {
			// Alternating false and null shows that both count as a failed answer.
			answer.onReceiveValue(retries % 2 == 0 ? "false" : null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
			assertSame(answer, web.getLastEvaluatedJavascriptCallback());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			if (web.getLastEvaluatedJavascriptCallback() == answer) break;
			answer = web.getLastEvaluatedJavascriptCallback();
			assertEquals(show("locations", true), web.getLastEvaluatedJavascript());
		}
		assertEquals(10, retries);
		// A page that answers true is not asked again.
		c.get().showPage("speed", false, 0);
		ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
		answer.onReceiveValue("true");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(answer, web.getLastEvaluatedJavascriptCallback());
	}

	/**
	 * Drains the whole started-service queue and reports whether any intent was CONNECT with last
	 * set; draining also clears starts left by earlier steps.
	 */
	static boolean connectStarted() {
		boolean found = false;
		for (Intent i; (i = shadowOf(Device.app()).getNextStartedService()) != null; ) {
			found |= "app.albatross.vpn.CONNECT".equals(i.getAction()) && i.getBooleanExtra("last", false);
		}
		return found;
	}

	@Test public void connectNeedsTheCardKeyUnlessThroughTheAlias() {
		ShadowVpnService.setPrepareResult(null);
		ActivityController<MainActivity> c = launch(new Intent(Device.app(), MainActivity.class));
		// Throws away the starts caused by the launch, so later calls see only new ones.
		connectStarted();
		Intent direct = new Intent(Device.app(), MainActivity.class).putExtra("connect", true);
		// A direct intent connects only with the key from getCardKey; a wrong key or no key starts
		// nothing.
		c.newIntent(new Intent(direct).putExtra("key", MainActivity.getCardKey(Device.app())));
		assertTrue(connectStarted());
		c.newIntent(new Intent(direct).putExtra("key", "not-the-key"));
		c.newIntent(new Intent(direct));
		assertEquals(false, connectStarted());
		c.newIntent(open().putExtra("connect", true));
		assertTrue(connectStarted());
	}

	/**
	 * Posts a low-importance notification on channel t under the given id, so the test can watch
	 * it being cancelled.
	 */
	static NotificationManager post(int id) {
		NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel("t", "t", NotificationManager.IMPORTANCE_LOW));
		nm.notify(id, new Notification.Builder(Device.app(), "t").setSmallIcon(R.drawable.ic_stat).build());
		return nm;
	}

	@Test public void countReportsTheTapOnceAndCancelsItsNotification() throws Exception {
		NotificationManager nm = post(7);
		ActivityController<MainActivity> c = launch(open());
		// Only intents through the alias report.
		c.newIntent(new Intent(Device.app(), MainActivity.class).putExtra("count", "m9_tap"));
		c.newIntent(open().putExtra("count", "m10_tap").putExtra("cancel", 7));
		assertEquals(0, nm.getActiveNotifications().length);
		// Waits up to 100 rounds of 100 ms for the report, since it arrives after the intent is
		// handled.
		for (int k = 0; k < 100 && ShadowMobile.counts.isEmpty(); k++) Device.settle(100);
		// Handling the same intent again does not report twice.
		c.get().handleIntent(c.get().getIntent());
		Device.settle(500);
		assertEquals(Arrays.asList("m10_tap"), ShadowMobile.counts);
	}

	@Test public void tappedWhatsNewDismissesTheTip() {
		NotificationManager nm = post(10);
		Device.app().getSharedPreferences("whatsnew", 0).edit().putInt("dismissed", 1).commit();
		// Tapping the what's-new tip cancels notification 10 with no cancel extra and sets the
		// stored dismissed value from 1 back to 0.
		launch(open().putExtra("whatsnew_tapped", true).putExtra("whatsnew_id", "tile"));
		assertEquals(0, nm.getActiveNotifications().length);
		assertEquals(0, Device.app().getSharedPreferences("whatsnew", 0).getInt("dismissed", -1));
	}
}
