package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import app.support.MainActivityTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before public void setUp() {
		Device.reset();
	}

	static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName())).setup();
		Device.settle(300);
		return c;
	}

	/** Job 2: the launcher starts the engine off the UI thread and shows its page. */
	@Test public void launchLoadsTheEnginePage() {
		MainActivity a = launch().get();
		String url = shadowOf(a.webView).getLastLoadedUrl();
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/#\\w+"));
		assertEquals(url.substring(0, url.indexOf('/', 7)), a.allowedOrigin);
	}

	@Test public void televisionAsksForTheTvPage() {
		shadowOf(Device.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		String url = shadowOf(launch().get().webView).getLastLoadedUrl();
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\?tv=1#\\w+"));
	}

	/** Consent: the explanation, then the system prompt; its answer is recorded, then notifications are explained once. */
	@Test public void vpnConsentThenNotificationExplanation() {
		MainActivity a = launch().get();
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.vpn_explain_title), shadowOf(explain).getTitle());
		assertFalse(shadowOf(explain).isCancelable());
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, prompt.requestCode);

		ShadowVpnService.setPrepareResult(null);
		a.onActivityResult(1, Activity.RESULT_OK, null);
		assertTrue(Device.app().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("vpn_allowed", false));
		AlertDialog notif = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.notif_explain_title), shadowOf(notif).getTitle());
		notif.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);

		// A later launch asks neither again: the explanations were recorded as shown.
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Once the VPN is allowed, resuming asks once to ignore battery optimisations. */
	@Test public void batteryPromptOnlyOnce() {
		Device.app().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("vpn_allowed", true).apply();
		ShadowVpnService.setPrepareResult(null);
		ActivityController<MainActivity> c = launch();
		Intent asked = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
		assertEquals("package:app.albatross.vpn", asked.getDataString());
		c.pause().resume();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	/** Back goes to the page first; only a page that does not take it sends the app back. */
	@Test public void backGoesToThePageFirst() {
		MainActivity a = launch().get();
		a.onBackPressed();
		assertEquals("window.albatrossBack ? albatrossBack() : false", shadowOf(a.webView).getLastEvaluatedJavascript());
		shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(shadowOf(a).isTaskMovedToBack());
		shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	/** A crashed page recreates the screen; a second crash within ten seconds closes it. */
	@Test public void pageCrashRecoversOnceThenCloses() {
		ActivityController<MainActivity> c = launch();
		WebView web = c.get().webView;
		assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
		MainActivity recreated = c.get();
		assertFalse(recreated.isFinishing());
		assertFalse(recreated.pageReady);
		WebView again = recreated.webView;
		shadowOf(again).getWebViewClient().onRenderProcessGone(again, null);
		assertTrue(recreated.isFinishing());
	}

	/** Links outside the page's origin open in another app; the page's own stay. */
	@Test public void outsideLinksOpenExternally() {
		MainActivity a = launch().get();
		assertFalse(MainActivity.openExternally(a, Uri.parse(a.allowedOrigin + "/locations")));
		assertTrue(MainActivity.openExternally(a, Uri.parse("https://example.com/help")));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/help", view.getDataString());
		// A page served over https keeps its host in the origin.
		new MainActivityTask(a, "https://127.0.0.1:8443/#t", 1).run();
		assertTrue(MainActivity.openExternally(a, Uri.parse("https://example.com/help")));
	}
}
