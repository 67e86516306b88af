/*
 * Builds the split-tunnelling screen entirely in code: a radio group for the mode, a link row
 * labelled by Mobile.domesticAppsLabel(), a search box, a summary line with a system-apps switch,
 * and the app list. Its public fields are shared state that the listener, adapter and task classes
 * read and change; refreshList then rebuilds shownApps from allApps, and saveSelection writes the
 * "split" preferences. onCreate restores the mode and ticked packages through SplitConfig.load,
 * then starts a DispatchTask thread to fill the list.
 */
package app.albatross.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import app.albatross.engine.mobile.Mobile;

import app.support.ActionClickListener;
import app.support.AppCheckListener;
import app.support.AppEntry;
import app.support.AppItemClickListener;
import app.support.AppListAdapter;
import app.support.DispatchTask;
import app.support.RulesSwitchListener;
import app.support.SearchTextWatcher;
import app.support.SelectedFirstComparator;
import app.support.SplitConfig;
import app.support.VpnHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

// Picks which apps use the VPN: every app, every app except the ticked
// ones, or only the ticked ones. Changes apply to a running tunnel.
public final class AppsActivity extends Activity {
	/**
	 * Mode 0 means every app. Elsewhere, 1 is treated as "every app except the ticked ones" and
	 * any other value as "only the ticked ones", matching the radio button order.
	 */
	public static final int MODE_EVERY_APP = 0;
	/**
	 * Every installed app known to the screen; shownApps is the filtered, sorted subset that
	 * refreshList rebuilds from it.
	 */
	public final ArrayList<AppEntry> allApps = new ArrayList<>();
	public final ArrayList<AppEntry> shownApps = new ArrayList<>();
	public final HashMap<String, Drawable> iconCache = new HashMap<>();
	public AppListAdapter adapter;
	public TextView summaryView;
	public int mode;
	public boolean showSystemApps;
	/**
	 * Matched as a substring of the label lowered with Locale.ROOT and of the package name exactly
	 * as it is; an empty value turns the search filter off.
	 */
	public String searchText = "";
	/**
	 * Package names of the ticked apps. It is null until onCreate sets it, so refreshList must not
	 * run before then.
	 */
	public HashSet<String> selectedApps;

	// Filters by the system-apps toggle (ticked apps always show) and the
	// search text, then sorts and updates the summary.
	public final void refreshList() {
		shownApps.clear();
		for (AppEntry app : allApps) {
			if (app.system && !showSystemApps && !selectedApps.contains(app.packageName)) continue;
			// For example, the search "map" keeps an app labelled "Maps" through its lower-cased
			// label, or an app whose package name contains "map".
			if (!searchText.isEmpty() && !app.label.toLowerCase(Locale.ROOT).contains(searchText) && !app.packageName.contains(searchText)) continue;
			shownApps.add(app);
		}
		Collections.sort(shownApps, new SelectedFirstComparator(this));
		// With mode 1 and three ticked apps the summary reads "3 skip the VPN"; with mode 2 it
		// reads "3 use the VPN".
		summaryView.setText(mode == MODE_EVERY_APP ? "Every app uses the VPN; pick a choice above to tick apps." : selectedApps.size() + (mode == 1 ? " skip the VPN" : " use the VPN"));
		adapter.notifyDataSetChanged();
	}

	// Persists the selection and rebuilds a running tunnel so it takes effect.
	public final void saveSelection() {
		// A copy of the set is stored, so later edits to selectedApps do not change the set handed
		// to the preferences editor.
		getSharedPreferences("split", Context.MODE_PRIVATE).edit().putInt("mode", mode).putStringSet("apps", new HashSet<>(selectedApps)).apply();
		// Only an active tunnel is rebuilt; when the tunnel is off, saving only updates the
		// preferences.
		if (TunnelService.currentStateOf(this).isActive()) {
			TunnelService.startSafely(this, new Intent("app.albatross.vpn.REBUILD"));
		}
	}

	@Override public final void onCreate(Bundle s) {
		super.onCreate(s);
		final SplitConfig init = SplitConfig.load(this);
		// The loaded set is copied, so ticking apps here does not change the set held by the
		// loaded config.
		selectedApps = new HashSet<>((HashSet<String>) init.apps);
		mode = init.mode;

		final LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getColor(R.color.n_bg));
		root.setFitsSystemWindows(true);

		final LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		final int pad = VpnHelpers.dp(this, 16.0F);
		header.setPadding(pad, pad, pad, 0);
		root.addView(header);

		final TextView title = VpnHelpers.createText(this, "Apps that use the VPN", 22.0F, R.color.n_ink);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		header.addView(title);
		setTitle("Apps that use the VPN");

		final RadioGroup modes = new RadioGroup(this);
		final String[] labels = {
				"Every app",
				"Every app except the ones ticked",
				"Only the ones ticked",
		};
		for (int i = 0; i < labels.length; i++) {
			final RadioButton rb = new RadioButton(this);
			// Each button needs an id so that the RadioGroup can keep exactly one of them checked.
			rb.setId(View.generateViewId());
			rb.setText(labels[i]);
			rb.setTextColor(getColor(R.color.n_ink));
			rb.setMinHeight(VpnHelpers.dp(this, 44.0F));
			// The button whose index equals the saved mode starts checked; a mode outside 0 to 2
			// leaves none checked.
			rb.setChecked(i == mode);
			// Each listener receives its button's index, which is the same number the mode field
			// uses for that choice.
			rb.setOnCheckedChangeListener(new AppCheckListener(this, i));
			modes.addView(rb);
		}
		header.addView(modes);

		// Row for the domestic apps setting, labelled by the engine.
		VpnHelpers.addLinkButton(header, Mobile.domesticAppsLabel(), new ActionClickListener(this, 4));

		final EditText search = new EditText(this);
		search.setHint("Search apps");
		search.setSingleLine(true);
		search.setTextColor(getColor(R.color.n_ink));
		search.setHintTextColor(getColor(R.color.muted));
		search.addTextChangedListener(new SearchTextWatcher(this));
		header.addView(search);

		// Selection summary and the system-apps toggle share one row.
		final LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		summaryView = VpnHelpers.createText(this, "", 13.0F, R.color.muted);
		row.addView(summaryView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
		final Switch system = new Switch(this);
		system.setText("System apps");
		system.setTextColor(getColor(R.color.muted));
		system.setOnCheckedChangeListener(new RulesSwitchListener(this, 3));
		row.addView(system);
		header.addView(row);

		final ListView list = new ListView(this);
		list.setDivider(null);
		adapter = new AppListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AppItemClickListener(this));
		// A height of zero with weight 1 makes the list fill all the space left below the header.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

		setContentView(root);
		// Load the installed apps off the UI thread.
		new Thread(new DispatchTask(0, this)).start();
	}
}
