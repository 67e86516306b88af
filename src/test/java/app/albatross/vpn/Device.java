package app.albatross.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.albatross.engine.mobile.ShadowMobile;
import app.support.AppHolder;
import app.support.DeviceHelpers;
import app.support.ServerInfo;
import app.support.VpnHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part for the tests and the start: runs the services the app starts and stops, as the
 * system would, and lets background threads and the main looper (with its clock) move on.
 */
final class Device {
	static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	static int startId;

	private Device() {}

	/** Forgets what an earlier test left in the app's and the engine's static state. */
	static void reset() {
		services.clear();
		ShadowMobile.reset();
		device.ShadowVpnServiceBuilder.reset();
		device.ShadowStatusBarManager.reset();
		TunnelService.currentState = ServerInfo.EMPTY;
		TunnelService.serviceCreated = false;
		TunnelService.connectionMode = 0;
		DeviceHelpers.lastKey = null;
		DeviceHelpers.lastState = 0;
		MainActivity.currentActivity = new WeakReference<>(null);
		MainActivity.lastRenderCrash = 0;
		AppHolder.flagged = false;
		VpnHelpers.mainStarted = false;
		VpnHelpers.selectedTier = null;
		VpnHelpers.shortcutLocation = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets about two seconds pass. */
	static void settle() {
		settle(2000);
	}

	/** Lets background threads run and moves the main looper's clock on by ms, in steps. */
	static void settle(long ms) {
		for (long passed = 0; passed < ms; passed += 100) {
			runServices();
			awaitWorkers();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		runServices();
	}

	/** Gives the app's worker threads up to a second to finish what they are running now. */
	static void awaitWorkers() {
		long until = System.currentTimeMillis() + 1000;
		do {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (busyWorker() && System.currentTimeMillis() < until);
	}

	/** Whether a thread the app started (not one waiting or sleeping) is running. */
	static boolean busyWorker() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			boolean app = t.getName().startsWith("Thread-") || t.getName().equals("push");
			if (app && t.getState() == Thread.State.RUNNABLE) return true;
		}
		return false;
	}

	/** Runs the app's own started services and ends the stopped ones. */
	static void runServices() {
		ShadowApplication shadow = shadowOf(app());
		for (Intent stop; (stop = shadow.getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> c = services.remove(className(stop));
			if (c != null) c.destroy();
		}
		for (Intent start; (start = shadow.getNextStartedService()) != null; ) startService(start);
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
			ServiceController<? extends Service> c = it.next();
			if (shadowOf(c.get()).isStoppedBySelf()) {
				it.remove();
				c.destroy();
			}
		}
	}

	/** Creates the service once, then hands it the intent, as a started service. */
	@SuppressWarnings("unchecked")
	static Service startService(Intent intent) {
		String name = className(intent);
		if (name == null || !name.startsWith(app().getPackageName())) return null;
		ServiceController<? extends Service> c = services.get(name);
		try {
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		c.withIntent(intent).startCommand(0, ++startId);
		return c.get();
	}

	/** The service instance the app runs now, or null. */
	static Service service(Class<? extends Service> type) {
		ServiceController<? extends Service> c = services.get(type.getName());
		return c == null ? null : c.get();
	}

	/** The views of a type under root, in the order they are drawn. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) found.addAll(views(((ViewGroup) root).getChildAt(k), type));
		}
		return found;
	}

	/** The view under root that reads text, or null. */
	static TextView find(View root, String text) {
		for (TextView v : views(root, TextView.class)) if (text.contentEquals(v.getText())) return v;
		return null;
	}

	static String className(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c != null) return c.getClassName();
		ResolveInfo r = app().getPackageManager().resolveService(intent, 0);
		return r == null ? null : r.serviceInfo.name;
	}
}
