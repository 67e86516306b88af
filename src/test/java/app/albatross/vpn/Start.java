package app.albatross.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.albatross.engine.mobile.Platform;
import app.albatross.engine.mobile.ShadowMobile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: boots App and the launcher MainActivity under Robolectric, then delivers each
 * command of the system property "am" (separated by ";") the way Android would, and prints what
 * the device shows after each. Commands:
 *   start|startservice|broadcast [-n .Class] [-a action] [--es k v] [--ez k true] [--ei k 5]
 *   tile [RESULT] a click on the quick settings tile; with RESULT the system's add-tile prompt
 *                 answers (StatusBarManager: 2 added, 1 already added, 0 not added, 1000+ error)
 *   widget crown|status [minWidth maxHeight]   a placed widget updated
 *   engine method [arg]                         the engine calls Platform.method
 *   tap TEXT                                    taps the shown button, item or widget with that text
 *   consent allow|deny                          answers the system's VPN consent prompt
 *   permission allow|deny                       answers the last runtime permission request
 *   tv                                          the device is a TV (with the TV launcher's store)
 *   install PKG LABEL [system]                  an installed app
 *   wait ms                                     lets time pass
 * Run with: mvn -q test -Dtest=Start -Dam="start -n .Open --es view speed"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	ActivityController<? extends Activity> top;
	int shownToasts, shownDialogs;
	WebView loadedWeb;
	String loadedUrl;
	final List<Integer> widgetIds = new ArrayList<>();
	TvTest.TvProvider tv;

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
		PackageManager pm = Device.app().getPackageManager();
		launch(pm.getLaunchIntentForPackage(Device.app().getPackageName()));
		Device.settle();
		pageLoads();
		show("launcher");
		String am = System.getProperty("am", "").trim();
		if (!am.isEmpty()) {
			for (String command : am.split(";")) {
				deliver(command.trim().split("\\s+"));
				Device.settle();
				pageLoads();
				show(command.trim());
			}
		}
		screenshot();
	}

	void deliver(String[] w) throws Exception {
		switch (w[0]) {
			case "start": {
				Intent i = intent(w);
				ComponentName c = i.getComponent();
				boolean main = c != null && activityClass(c).equals(MainActivity.class.getName());
				if (main && top != null && top.get() instanceof MainActivity) top.newIntent(i);
				else launch(i);
				return;
			}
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
			case "engine": {
				Platform p = ShadowMobile.platform();
				for (Method m : Platform.class.getMethods()) {
					if (!m.getName().equals(w[1])) continue;
					Class<?>[] t = m.getParameterTypes();
					Object[] args = new Object[t.length];
					for (int k = 0; k < t.length; k++) {
						String v = w.length > 2 + k ? w[2 + k] : "";
						args[k] = t[k] == boolean.class ? Boolean.valueOf(v) : t[k] == int.class ? Integer.valueOf(v) : v;
					}
					try {
						System.out.println("engine calls " + w[1] + " -> " + m.invoke(p, args));
					} catch (java.lang.reflect.InvocationTargetException e) {
						System.out.println("engine calls " + w[1] + " -> throws " + e.getCause());
					}
				}
				return;
			}
			case "tap": {
				String text = String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length));
				List<Dialog> dialogs = ShadowDialog.getShownDialogs();
				for (int k = dialogs.size() - 1; k >= 0; k--) {
					Dialog d = dialogs.get(k);
					if (!d.isShowing()) continue;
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
				if (top != null && tap(top.get().getWindow().getDecorView(), text)) return;
				for (int id : widgetIds) if (tap(shadowOf(AppWidgetManager.getInstance(Device.app())).getViewFor(id), text)) return;
				throw new IllegalArgumentException("nothing shown reads " + text);
			}
			case "consent": {
				boolean allow = w[1].equals("allow");
				if (allow) ShadowVpnService.setPrepareResult(null);
				top.get().getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
						.invoke(top.get(), 1, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				return;
			}
			case "permission": {
				ShadowActivity.PermissionsRequest r = shadowOf(top.get()).getLastRequestedPermission();
				boolean allow = w[1].equals("allow");
				if (allow) shadowOf(Device.app()).grantPermissions(r.requestedPermissions);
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
				throw new IllegalArgumentException("unknown command " + w[0]);
		}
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
				default: throw new IllegalArgumentException("unknown option " + w[k]);
			}
		}
		return i;
	}

	/** The activity class an activity or alias component runs. */
	static String activityClass(ComponentName c) throws PackageManager.NameNotFoundException {
		ActivityInfo info = Device.app().getPackageManager().getActivityInfo(c, PackageManager.MATCH_DISABLED_COMPONENTS);
		return info.targetActivity != null ? info.targetActivity : info.name;
	}

	@SuppressWarnings("unchecked")
	void launch(Intent i) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityClass(i.getComponent()));
		if (top != null && !top.get().isFinishing()) top.pause().stop();
		top = Robolectric.buildActivity(type, i).setup();
	}

	void show(String step) {
		System.out.println("==== after: " + step);
		Intent started;
		while ((started = shadowOf(Device.app()).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + started);
		}
		if (top != null) {
			while ((started = shadowOf(top.get()).getNextStartedActivity()) != null) {
				System.out.println("activity started: " + started);
			}
		}
		for (String s : Device.services.keySet()) System.out.println("service running: " + s);
		if (top != null && top.get() instanceof MainActivity) page((MainActivity) top.get());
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
					+ " title \"" + a.getTitle() + "\"");
			texts(a.getWindow().getDecorView(), "  ");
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

	/** The WebView's part: the scripts the app runs on the page answer as its functions do. */
	void page(MainActivity a) {
		ShadowWebView web = shadowOf(a.webView);
		if (web.getLastLoadedUrl() == null) return;
		String script = web.getLastEvaluatedJavascript();
		if (script != null && !script.equals(lastScript)) {
			lastScript = script;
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
