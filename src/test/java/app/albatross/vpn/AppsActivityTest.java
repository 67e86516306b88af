/*
 * Robolectric tests of the split-tunnelling screen: setUp installs two user apps and one system
 * app, open shows the screen, and listed and tick read and click its rows through shownApps. The
 * checks cover what a tick stores in the "split" preferences, how a running tunnel is rebuilt,
 * filtering by system flag and search text, the order of ticked apps, and adding local apps taken
 * from a system property.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.support.AppEntry;

import device.ShadowVpnServiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
	final Application app = Device.app();
	final SharedPreferences split = app.getSharedPreferences("split", Context.MODE_PRIVATE);
	ActivityController<AppsActivity> screen;

	@Before public void setUp() {
		Device.reset();
		// Flags 0 makes a user app; the FLAG_SYSTEM one stays out of the list until system apps
		// are shown.
		install("com.example.maps", "Maps", 0);
		install("com.example.bank", "Bank", 0);
		install("com.android.sysui", "System UI", ApplicationInfo.FLAG_SYSTEM);
	}

	@After public void tearDown() {
		// One test sets this property; clearing it keeps the value from reaching later tests.
		System.clearProperty("albatross.engine.domesticApps");
	}

	void install(String pkg, String label, int flags) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	AppsActivity open() {
		screen = Robolectric.buildActivity(AppsActivity.class).setup();
		Device.settle();
		return screen.get();
	}

	/** The labels of the listed apps, in order. */
	static List<String> listed(AppsActivity a) {
		List<String> labels = new ArrayList<>();
		for (AppEntry e : a.shownApps) labels.add(e.label);
		return labels;
	}

	void tick(AppsActivity a, String label) {
		// Clicks the row at the label's index in shownApps, so the rows are taken to follow that
		// order.
		shadowOf(Device.views(a.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(listed(a).indexOf(label));
		Device.settle(200);
	}

	@Test public void pickAppsSavesAndRebuildsTheRunningTunnel() {
		// A null prepare result stands for VPN consent already given, so the tunnel can start.
		ShadowVpnService.setPrepareResult(null);
		TunnelService.startSafely(app, new Intent("app.albatross.vpn.CONNECT"));
		Device.settle();

		AppsActivity a = open();
		// Only the user apps are listed, sorted by label.
		assertEquals(List.of("Bank", "Maps"), listed(a));
		tick(a, "Bank");
		a = screen.get();
		assertEquals(1, split.getInt("mode", 0));
		assertEquals(Set.of("com.example.bank"), split.getStringSet("apps", null));
		// In mode 1 the rebuilt tunnel leaves out the app's own package as well as each ticked
		// one.
		assertEquals(List.of(app.getPackageName(), "com.example.bank"), ShadowVpnServiceBuilder.disallowedApps);

		Device.find(a.getWindow().getDecorView(), "Only the ones ticked").performClick();
		Device.settle();
		assertEquals(2, split.getInt("mode", 0));
		assertEquals("1 use the VPN", a.summaryView.getText().toString());
		// In mode 2 only the ticked apps go through the tunnel, and the app's own package is not
		// added.
		assertEquals(List.of("com.example.bank"), ShadowVpnServiceBuilder.allowedApps);
	}

	@Test public void listFiltersTicksAndTakesTheLocalApps() {
		AppsActivity a = open();
		assertEquals("Every app uses the VPN; pick a choice above to tick apps.", a.summaryView.getText().toString());
		View root = a.getWindow().getDecorView();
		Device.find(root, "System apps").performClick();
		assertEquals(List.of("Bank", "Maps", "System UI"), listed(a));
		// Matching trims the spaces and ignores case.
		Device.views(root, EditText.class).get(0).setText(" MAP ");
		assertEquals(List.of("Maps"), listed(a));
		// This matches System UI by its package name, since no label holds this text.
		Device.views(root, EditText.class).get(0).setText("android");
		assertEquals(List.of("System UI"), listed(a));
		Device.views(root, EditText.class).get(0).setText("");
		Device.find(root, "System apps").performClick();
		assertEquals(List.of("Bank", "Maps"), listed(a));

		Device.find(root, "Every app except the ones ticked").performClick();
		tick(a, "Maps");
		// Ticked apps move to the top of the list.
		assertEquals(List.of("Maps", "Bank"), listed(a));
		tick(a, "Bank");
		assertEquals("2 skip the VPN", a.summaryView.getText().toString());
		tick(a, "Maps");
		// Unticking puts Maps back in label order.
		assertEquals(List.of("Bank", "Maps"), listed(a));
		assertEquals(Set.of("com.example.bank"), split.getStringSet("apps", null));

		// These are comma-separated package prefixes that match Maps and System UI; Bank is ticked
		// already, so the toast counts two.
		System.setProperty("albatross.engine.domesticApps", "com.example.ma,com.android.");
		Device.find(root, "Local apps").performClick();
		assertEquals("2 apps now skip the VPN.", ShadowToast.getTextOfLatestToast());
		assertEquals(Set.of("com.example.bank", "com.example.maps", "com.android.sysui"), split.getStringSet("apps", null));
		// System UI shows even though system apps are hidden, because it is ticked.
		assertEquals(List.of("Bank", "Maps", "System UI"), listed(a));
		Device.find(root, "Local apps").performClick();
		assertEquals("They already skip the VPN.", ShadowToast.getTextOfLatestToast());
		Device.settle();
		assertNull(Device.service(TunnelService.class)); // no tunnel to rebuild
	}
}
