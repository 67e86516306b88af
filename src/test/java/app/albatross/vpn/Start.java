package app.albatross.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.albatross.engine.mobile.Platform;
import app.albatross.engine.mobile.ShadowMobile;
import app.support.WebBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: boots App and the launcher MainActivity under Robolectric, then delivers each
 * command of the system property "am" (separated by ";") the way Android would, and prints what
 * the device shows after each. Commands:
 *   start|startservice|broadcast [-n .Class] [-a action] [--es k v] [--ez k true] [--ei k 5]
 *   tile [RESULT] a click on the quick settings tile; with RESULT the system's add-tile prompt
 *                 answers (StatusBarManager: 2 added, 1 already added, 0 not added, 1000+ error)
 *   widget crown|status [minWidth maxHeight]   a placed widget updated
 *   engine method [arg]                         the engine calls Platform.method
 *   page method [arg...]                        the page's script calls window.AlbatrossNative.method
 *   tap TEXT                                    taps the shown button, item, widget, notification or
 *                                               notification action with that text
 *   type TEXT                                   types into the shown text field
 *   back                                        the system back
 *   link URL | crash                            the page navigates to URL | its renderer is gone
 *   network wifi NAME | network mobile          the device's default network changes
 *   consent allow|deny                          answers the system's VPN consent prompt
 *   permission allow|deny                       answers the last runtime permission request
 *   tv                                          the device is a TV (with the TV launcher's store);
 *                                               as the first command, from the app's launch on
 *   install PKG LABEL [system]                  an installed app
 *   wait ms                                     lets time pass
 * A screen of this app that is started is shown; a mistake in a command is printed and the run goes on.
 * Run with: mvn -q test -Dtest=Start -Dam="start -n .Open --es view speed"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	ActivityController<? extends Activity> top;
	/** Whether the shown screen is stopped: the app's task moved to the back, so that the home screen shows. */
	boolean hidden;
	/** The app's screens in their task, the shown one last. */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	int shownToasts, shownDialogs;
	WebView loadedWeb;
	String loadedUrl;
	final List<Integer> widgetIds = new ArrayList<>();
	TvTest.TvProvider tv;
	/** The device's network as the last network command named it: "wifi NAME" or "mobile". */
	String network;
	int networkId = 100;

	/** A command that cannot be done as written. */
	static final class Mistake extends RuntimeException {
		Mistake(String what) {
			super(what);
		}
	}

	@Test
	public void run() throws Exception {
		// The app's process exit (the engine's quit) is shown and refused, so the run ends well.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkPermission(java.security.Permission p, Object context) {}
			@Override public void checkExit(int status) {
				System.out.println("the app's process exits with status " + status);
				throw new SecurityException("exit refused by the start");
			}
		});
		try {
			boot();
		} finally {
			System.setSecurityManager(null);
		}
	}

	void boot() throws Exception {
		Device.reset();
		List<String> commands = new ArrayList<>(List.of(System.getProperty("am", "").trim().split("\\s*;\\s*")));
		if (commands.get(0).equals("tv")) deliver(new String[] {commands.remove(0)}); // a TV from the app's launch on
		PackageManager pm = Device.app().getPackageManager();
		String pkg = Device.app().getPackageName();
		launch(tv != null ? pm.getLeanbackLaunchIntentForPackage(pkg) : pm.getLaunchIntentForPackage(pkg));
		settle();
		show("launcher");
		for (String command : commands) {
			if (command.isEmpty()) continue;
			try {
				deliver(command.split("\\s+"));
			} catch (Mistake | ArrayIndexOutOfBoundsException | NumberFormatException e) {
				System.out.println("not done: " + command + ": " + (e instanceof Mistake ? e.getMessage() : "a word is missing or wrong (" + e + ")"));
			}
			settle();
			show(command);
		}
		screenshot();
	}

	/** Lets the device move on, shows the screens that were started and reports the page as loaded. */
	void settle() throws Exception {
		for (boolean moved = true; moved; ) {
			Device.settle();
			moved = closeFinished(true);
			for (Intent started; (started = nextStarted()) != null; ) {
				System.out.println("activity started: " + started);
				served(started);
				ComponentName c = started.getComponent();
				if (c != null && c.getPackageName().equals(Device.app().getPackageName())) {
					launch(started);
					moved = true;
				}
			}
		}
		pageLoads();
		if (top != null && !hidden && top.get() instanceof MainActivity) page((MainActivity) top.get());
		if (top != null && shadowOf(top.get()).isTaskMovedToBack()) { // the screen stops behind the home screen
			ReflectionHelpers.setField(shadowOf(top.get()), "isTaskMovedToBack", false);
			if (!hidden) top.pause().stop();
			hidden = true;
		}
	}

	void deliver(String[] w) throws Exception {
		switch (w[0]) {
			case "start":
				launch(intent(w));
				return;
			case "startservice":
				Device.startService(intent(w));
				return;
			case "broadcast":
				Device.app().sendBroadcast(intent(w));
				return;
			case "tile": {
				if (w.length > 1) {
					System.out.println("add-tile prompt answered: " + device.ShadowStatusBarManager.answer(Integer.parseInt(w[1])));
					return;
				}
				ServiceController<ConnectTile> tile = Robolectric.buildService(ConnectTile.class).create();
				tile.get().onStartListening();
				showTile(tile.get());
				tile.get().onClick();
				showTile(tile.get());
				return;
			}
			case "widget": {
				Class<? extends AppWidgetProvider> type = w[1].equals("crown") ? Widgets$Crown.class : Widgets$Status.class;
				AppWidgetManager mgr = AppWidgetManager.getInstance(Device.app());
				int id = shadowOf(mgr).createWidget(type, w[1].equals("crown") ? R.layout.widget_crown : R.layout.widget_status);
				if (w.length > 3) {
					Bundle o = new Bundle();
					o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, Integer.parseInt(w[2]));
					o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, Integer.parseInt(w[3]));
					mgr.updateAppWidgetOptions(id, o);
				}
				widgetIds.add(id);
				type.getDeclaredConstructor().newInstance().onUpdate(Device.app(), mgr, new int[] {id});
				return;
			}
			case "engine":
				call("engine", ShadowMobile.platform(), Platform.class, w);
				return;
			case "page":
				call("page", shadowOf(main().webView).getJavascriptInterface("AlbatrossNative"), WebBridge.class, w);
				return;
			case "tap": {
				String text = String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length));
				List<Dialog> dialogs = dialogs();
				for (int k = dialogs.size() - 1; k >= 0; k--) {
					Dialog d = dialogs.get(k);
					ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
					if (list != null) {
						for (int item = 0; item < list.getAdapter().getCount(); item++) {
							if (text.equals(String.valueOf(list.getAdapter().getItem(item)))) {
								shadowOf((AlertDialog) d).clickOnItem(item);
								return;
							}
						}
					}
					if (tap(d.getWindow().getDecorView(), text)) return;
				}
				if (top != null && !hidden && tap(top.get().getWindow().getDecorView(), text)) return;
				for (int id : widgetIds) if (tap(shadowOf(AppWidgetManager.getInstance(Device.app())).getViewFor(id), text)) return;
				// The status bar: a notification's action button, or the notification itself.
				NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
				for (StatusBarNotification sbn : nm.getActiveNotifications()) {
					Notification n = sbn.getNotification();
					if (n.actions != null) {
						for (Notification.Action action : n.actions) {
							if (text.contentEquals(action.title)) {
								action.actionIntent.send();
								return;
							}
						}
					}
					if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE, "")) && n.contentIntent != null) {
						n.contentIntent.send();
						if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
						return;
					}
				}
				throw new Mistake("nothing shown reads " + text);
			}
			case "type": {
				List<EditText> fields = Device.views(shown().getWindow().getDecorView(), EditText.class);
				if (fields.isEmpty()) throw new Mistake("no text field is shown");
				fields.get(0).append(String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)));
				return;
			}
			case "back": {
				// Android hands back to the top window's back callback; one that did not register its own gets the back key.
				View window = shown().getWindow().getDecorView();
				for (Dialog d : dialogs()) window = d.getWindow().getDecorView();
				Object dispatcher = ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "getOnBackInvokedDispatcher");
				((android.window.OnBackInvokedCallback) ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback")).onBackInvoked();
				return;
			}
			case "link": {
				WebView web = main().webView;
				Uri url = Uri.parse(w[1]);
				WebResourceRequest request = new WebResourceRequest() {
					@Override public Uri getUrl() { return url; }
					@Override public boolean isForMainFrame() { return true; }
					@Override public boolean isRedirect() { return false; }
					@Override public boolean hasGesture() { return true; }
					@Override public String getMethod() { return "GET"; }
					@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
				};
				if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) web.loadUrl(w[1]);
				return;
			}
			case "crash": {
				WebView web = main().webView;
				shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
					@Override public boolean didCrash() { return true; }
					@Override public int rendererPriorityAtExit() { return 0; }
				});
				return;
			}
			case "network": {
				boolean wifi = w[1].equals("wifi");
				if (!wifi && !w[1].equals("mobile")) throw new Mistake("a network is wifi NAME or mobile");
				String now = wifi ? "wifi " + w[2] : "mobile";
				if (!now.equals(network)) networkId++; // another network; the same one again keeps its id
				network = now;
				wifi();
				// Robolectric keys the active network by its info's type, so that is the network's id here.
				ConnectivityManager cm = Device.app().getSystemService(ConnectivityManager.class);
				shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkId, 0, true, NetworkInfo.State.CONNECTED));
				Network n = cm.getActiveNetwork();
				NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
				shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
				shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
				shadowOf(cm).setNetworkCapabilities(n, caps);
				LinkProperties lp = new LinkProperties();
				lp.addDnsServer(InetAddress.getByName(wifi ? "192.0.2.53" : "198.51.100.53"));
				shadowOf(cm).setLinkProperties(n, lp);
				for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
					c.onAvailable(n);
					c.onCapabilitiesChanged(n, caps);
					c.onLinkPropertiesChanged(n, lp);
				}
				for (PendingIntent watch : shadowOf(cm).getNetworkCallbackPendingIntents()) {
					watch.send(Device.app(), 0, new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, n));
				}
				return;
			}
			case "consent": {
				boolean allow = w[1].equals("allow");
				if (allow) ShadowVpnService.setPrepareResult(null);
				shown().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
						.invoke(top.get(), 1, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				return;
			}
			case "permission": {
				ShadowActivity.PermissionsRequest r = shadowOf(shown()).getLastRequestedPermission();
				if (r == null || r == answered) throw new Mistake("no permission request is open");
				answered = r;
				boolean allow = w[1].equals("allow");
				if (allow) shadowOf(Device.app()).grantPermissions(r.requestedPermissions);
				if (network != null) wifi();
				int[] results = new int[r.requestedPermissions.length];
				java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
				top.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
				return;
			}
			case "tv":
				shadowOf(Device.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
				tv = Robolectric.buildContentProvider(TvTest.TvProvider.class).create("android.media.tv").get();
				return;
			case "install": { // install PKG LABEL [system]: an installed app
				android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
				p.packageName = w[1];
				p.applicationInfo = new android.content.pm.ApplicationInfo();
				p.applicationInfo.packageName = w[1];
				p.applicationInfo.nonLocalizedLabel = w[2];
				if (w.length > 3) p.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
				shadowOf(Device.app().getPackageManager()).installPackage(p);
				return;
			}
			case "wait":
				Device.settle(Long.parseLong(w[1]));
				return;
			default:
				throw new Mistake("unknown command " + w[0]);
		}
	}

	ShadowActivity.PermissionsRequest answered;

	/** The dialogs the shown screen shows, the top one last. */
	List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			android.content.Context c = d.getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
			if (d.isShowing() && top != null && !hidden && c == top.get()) shown.add(d);
		}
		return shown;
	}

	Activity shown() {
		if (top == null || hidden) throw new Mistake("no screen of the app is shown");
		return top.get();
	}

	MainActivity main() {
		if (!(shown() instanceof MainActivity)) throw new Mistake("the main screen is not shown");
		return (MainActivity) top.get();
	}

	/** What the app reads for the current Wi-Fi: its name only once it may see the location, as on Android. */
	void wifi() {
		boolean located = Device.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		RulesActivityTest.onWifi(located && network.startsWith("wifi ") ? network.substring(5) : null);
	}

	/** Calls the method w[1] of type on target with the words after it, from a thread of the caller's, and prints the result. */
	static void call(String caller, Object target, Class<?> type, String[] w) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (!m.getName().equals(w[1])) continue;
			Class<?>[] t = m.getParameterTypes();
			Object[] args = new Object[t.length];
			for (int k = 0; k < t.length; k++) {
				String v = w.length > 2 + k ? w[2 + k] : "";
				args[k] = t[k] == boolean.class ? Boolean.valueOf(v) : t[k] == int.class ? Integer.valueOf(v) : v;
			}
			Object[] result = new Object[1];
			Thread thread = new Thread(() -> {
				try {
					result[0] = m.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					result[0] = "throws " + e.getCause();
				} catch (IllegalAccessException e) {
					result[0] = "throws " + e;
				}
			}, caller);
			thread.start();
			thread.join();
			System.out.println(caller + " calls " + w[1] + " -> " + result[0]);
			return;
		}
		throw new Mistake(caller + " has no method " + w[1]);
	}

	/** The main screen's WebView finishes loading the page it was last given, as Android's would. */
	void pageLoads() {
		if (top == null || !(top.get() instanceof MainActivity)) return;
		WebView web = ((MainActivity) top.get()).webView;
		String url = shadowOf(web).getLastLoadedUrl();
		if (url == null || (web == loadedWeb && url.equals(loadedUrl))) return;
		loadedWeb = web;
		loadedUrl = url;
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		Device.settle(100);
	}

	/** Builds an intent from am-style words; ".Name" is short for a class of this app. */
	static Intent intent(String[] w) {
		Intent i = new Intent();
		String pkg = Device.app().getPackageName();
		for (int k = 1; k < w.length; k++) {
			switch (w[k]) {
				case "-n": i.setClassName(pkg, w[++k].startsWith(".") ? pkg + w[k] : w[k]); break;
				case "-a": i.setAction(w[++k]); break;
				case "--es": i.putExtra(w[++k], w[++k]); break;
				case "--ez": i.putExtra(w[++k], Boolean.parseBoolean(w[++k])); break;
				case "--ei": i.putExtra(w[++k], Integer.parseInt(w[++k])); break;
				default: throw new Mistake("unknown option " + w[k]);
			}
		}
		return i;
	}

	/** The activity class an activity or alias component runs. */
	static String activityClass(ComponentName c) throws PackageManager.NameNotFoundException {
		ActivityInfo info = Device.app().getPackageManager().getActivityInfo(c, PackageManager.MATCH_DISABLED_COMPONENTS);
		return info.targetActivity != null ? info.targetActivity : info.name;
	}

	/** Shows the screen the intent starts; the singleTask main screen closes those above it and gets the intent. */
	@SuppressWarnings("unchecked")
	void launch(Intent i) throws Exception {
		closeFinished(false);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityClass(i.getComponent()));
		for (int k = 0; type == MainActivity.class && k < screens.size(); k++) {
			if (!(screens.get(k).get() instanceof MainActivity)) continue;
			while (screens.size() > k + 1) close(screens.remove(screens.size() - 1));
			if (top != screens.get(k) || hidden) (top = screens.get(k)).restart().resume();
			hidden = false;
			top.newIntent(i);
			return;
		}
		if (top != null && !top.get().isFinishing() && !hidden) top.pause().stop();
		hidden = false;
		top = Robolectric.buildActivity(type, i).setup();
		screens.add(top);
	}

	void close(ActivityController<? extends Activity> screen) {
		if (screen == top && !hidden) screen.pause().stop();
		screen.destroy();
	}

	/** Finished screens close; the one under them shows again unless another screen is opening. */
	boolean closeFinished(boolean reshow) {
		boolean closed = false;
		for (; top != null && top.get().isFinishing() && screens.size() > 1; closed = true) {
			screens.remove(top);
			close(top);
			top = screens.get(screens.size() - 1);
			if (reshow && !hidden) top.restart().resume();
			else hidden = true;
		}
		return closed;
	}

	Intent nextStarted() {
		Intent started = shadowOf(Device.app()).getNextStartedActivity();
		return started != null || top == null ? started : shadowOf(top.get()).getNextStartedActivity();
	}

	/** What this app's provider serves at a content address a started activity is to view or share. */
	static void served(Intent i) {
		Intent chosen = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		if (chosen != null) served(chosen);
		Uri uri = i.getData() != null ? i.getData() : i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		if (uri == null || !ApkProvider.AUTHORITY.equals(uri.getAuthority())) return;
		try (Cursor c = Device.app().getContentResolver().query(uri, null, null, null, null)) {
			System.out.println("  " + uri + " serves " + (c.moveToFirst() ? c.getString(0) + ", " + c.getLong(1) + " bytes" : "nothing"));
		}
	}

	void show(String step) {
		System.out.println("==== after: " + step);
		for (String s : Device.services.keySet()) System.out.println("service running: " + s);
		if (!ShadowMobile.counts.isEmpty()) System.out.println("engine counted: " + ShadowMobile.counts);
		PackageManager pm = Device.app().getPackageManager();
		for (String tier : app.support.VpnHelpers.tiers) {
			String alias = ".Launcher" + Character.toUpperCase(tier.charAt(0)) + tier.substring(1);
			ComponentName c = new ComponentName(Device.app(), Device.app().getPackageName() + alias);
			if (pm.getComponentEnabledSetting(c) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) System.out.println("launcher entry: " + alias);
		}
		if (top != null) {
			Activity a = top.get();
			System.out.println("screen: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "")
					+ " title \"" + a.getTitle() + "\"" + (hidden ? ", behind the home screen" : ""));
			if (!hidden) texts(a.getWindow().getDecorView(), "  ");
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int k = shownDialogs; k < dialogs.size(); k++) {
			Dialog d = dialogs.get(k);
			System.out.println("dialog" + (d.isShowing() ? "" : " (closed)") + ": " + shadowOf(d).getTitle());
			texts(d.getWindow().getDecorView(), "  ");
			ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
			if (list != null) for (int k2 = 0; k2 < list.getAdapter().getCount(); k2++) System.out.println("  - " + list.getAdapter().getItem(k2));
		}
		shownDialogs = dialogs.size();
		List<Toast> toasts = shadowOf(Device.app()).getShownToasts();
		if (toasts.size() > shownToasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		shownToasts = toasts.size();
		for (int id : widgetIds) {
			System.out.println("widget " + id + ":");
			texts(shadowOf(AppWidgetManager.getInstance(Device.app())).getViewFor(id), "  ");
		}
		if (tv != null) {
			for (Map.Entry<String, Map<Long, ContentValues>> t : tv.tables.entrySet()) {
				for (ContentValues row : t.getValue().values()) System.out.println("tv " + t.getKey() + ": " + row);
			}
		}
		for (ShortcutInfo s : Device.app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
			System.out.println("shortcut " + s.getId() + ": " + s.getShortLabel());
		}
		NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			StringBuilder line = new StringBuilder("notification " + sbn.getId() + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			if (n.actions != null) for (Notification.Action action : n.actions) line.append(" [").append(action.title).append(']');
			System.out.println(line);
		}
	}

	String lastScript;
	Object lastCallback;

	/** The WebView's part: the scripts the app runs on the page answer as its functions do. */
	void page(MainActivity a) {
		ShadowWebView web = shadowOf(a.webView);
		if (web.getLastLoadedUrl() == null) return;
		String script = web.getLastEvaluatedJavascript();
		if (script != null && (!script.equals(lastScript) || web.getLastEvaluatedJavascriptCallback() != lastCallback)) {
			lastScript = script;
			lastCallback = web.getLastEvaluatedJavascriptCallback();
			System.out.println("page runs: " + script);
			// The page's albatrossShow shows the view and answers true; its albatrossBack answers false.
			web.getLastEvaluatedJavascriptCallback().onReceiveValue(script.contains("albatrossShow(") ? "true" : "false");
			Device.settle(100);
		}
	}

	/** The page's words, as the WebView would show them. */
	static String pageText(String url) {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			String html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			return html.replaceAll("(?s)<(script|title)>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
		} catch (java.io.IOException e) {
			return "(not reachable: " + e + ")";
		}
	}

	static void showTile(ConnectTile service) {
		android.service.quicksettings.Tile t = service.getQsTile();
		System.out.println("tile: " + t.getLabel() + " | " + t.getSubtitle() + " (state " + t.getState() + ")");
	}

	static boolean tap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replace('\n', ' '))) {
			if (v instanceof android.widget.CompoundButton) { // a switch or radio button toggles itself
				v.performClick();
				return true;
			}
			// The touch reaches the nearest view that takes clicks, as on a widget, or the list row it is in.
			for (View c = v; ; c = (View) c.getParent()) {
				if (c.hasOnClickListeners()) return c.performClick();
				if (c.getParent() instanceof android.widget.AdapterView) {
					android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
					return list.performItemClick(c, list.getPositionForView(c), 0);
				}
				if (!(c.getParent() instanceof View)) return false;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) if (tap(g.getChildAt(k), text)) return true;
		}
		return false;
	}

	static void texts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			System.out.println(indent + "page: " + url + (url == null ? "" : " \"" + pageText(url) + "\""));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(indent + ((TextView) v).getText()
				+ (v instanceof android.widget.Switch ? ((android.widget.Switch) v).isChecked() ? " [on]" : " [off]" : ""));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) texts(g.getChildAt(k), indent);
		}
	}

	void screenshot() throws Exception {
		if (top == null) return;
		View root = top.get().getWindow().getDecorView();
		root.jumpDrawablesToCurrentState(); // check and radio marks end their animations
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		try (FileOutputStream s = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		System.out.println("screenshot: " + out);
	}
}
