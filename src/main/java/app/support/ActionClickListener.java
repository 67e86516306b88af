/*
 * Routes a button click to one of five behaviours, chosen by the action code fixed at
 * construction: asking the launcher to pin a status widget, opening VPN settings, pinning a
 * "fastest" shortcut, closing the guide, or adding exempt apps to the app list's selection. Codes
 * 0 to 3 cast the activity to GuideActivity and every other code casts it to AppsActivity, so each
 * code must be paired with the matching screen or the cast throws. Failures are reported with a
 * long toast rather than thrown.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.view.View;
import android.widget.Toast;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.R;
import app.albatross.vpn.ShortcutActivity;

// one listener for several buttons, dispatched by action
public final class ActionClickListener implements View.OnClickListener {
	public final int action;
	public final Activity activity;

	public ActionClickListener(Activity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case 0 /* status widget */:
			var ga = (GuideActivity) activity;
			if (!DeviceHelpers.requestPinWidget(ga))
				Toast.makeText(ga, "Your launcher cannot add it for you; use the steps above.",
						Toast.LENGTH_LONG).show();
			return;
		case 1 /* vpn settings */:
			var va = (GuideActivity) activity;
			if (!AppUtils.openVpnSettings(va, false))
				Toast.makeText(va, R.string.vpn_no_settings, Toast.LENGTH_LONG).show();
			return;
		case 2 /* shortcut */:
			var sa = (GuideActivity) activity;
			var sm = sa.getSystemService(ShortcutManager.class);
			// The && chain short-circuits, so the shortcut is only built when a manager exists and
			// pinning is supported; sc is true only if the pin request itself also returns true.
			var sc = sm != null && sm.isRequestPinShortcutSupported()
					&& NotificationFactory.requestPinShortcut(sm,
							ShortcutFactory.fastestShortcutBuilder(sa)
									.setShortLabel(sa.getString(R.string.sc_fastest_short))
									.setLongLabel(sa.getString(R.string.sc_fastest_long))
									.setIcon(Icon.createWithResource(sa, R.drawable.sc_connect))
									.setIntent(new Intent(sa, ShortcutActivity.class)
											.setAction("app.albatross.vpn.sc.FASTEST")).build());
			if (!sc)
				Toast.makeText(sa, "Your launcher cannot pin shortcuts.", Toast.LENGTH_LONG).show();
			return;
		case 3 /* close */:
			((GuideActivity) activity).finish();
			return;
		default /* apps exempt */:
			var aa = (AppsActivity) activity;
			// The three lists are comma-separated strings split into prefix, exact-name and
			// never-prefix sets; the two classifiers share the package manager and differ only in
			// their 0 or 1 argument.
			var exempt = new PushQueue(Mobile.domesticApps(),
					Mobile.domesticAppNames(), Mobile.domesticAppsNever(),
					new PackageClassifier(aa.getPackageManager(), 0),
					new PackageClassifier(aa.getPackageManager(), 1));
			int present = 0, changed = 0;
			for (var app : aa.allApps) {
				var pkg = app.packageName;
				if (!exempt.isExempt(pkg)) continue;
				present++;
				// Mode 2 removes exempt apps from the selection and other modes add them; Set.add
				// and remove return true only on a real change, so changed counts actual edits.
				// Example: three exempt apps installed, one already selected, mode 1, gives
				// present 3, changed 2, "2 apps now skip the VPN."
				var set = aa.mode == 2 ? aa.selectedApps.remove(pkg)
						: aa.selectedApps.add(pkg);
				if (set) changed++;
			}
			Toast.makeText(aa, present == 0 ? "None of them is installed."
					: changed == 0 ? present == 1 ? "It already skips the VPN." : "They already skip the VPN."
					: changed == 1 ? "1 app now skips the VPN." : changed + " apps now skip the VPN.",
					Toast.LENGTH_SHORT).show();
			// In mode 0 nothing is saved unless an exempt app was found; then the mode becomes 1
			// and the screen is rebuilt, while other modes save and just refresh the list.
			if (aa.mode == 0) {
				if (present != 0) {
					aa.mode = 1;
					aa.saveSelection();
					aa.recreate();
				}
			} else {
				aa.saveSelection();
				aa.refreshList();
			}
		}
	}
}
