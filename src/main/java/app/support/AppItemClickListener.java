/*
 * Toggles the tapped app's package name in the activity's selection and saves it. A tap while the
 * activity is in mode 0 also switches it to mode 1 and recreates the activity instead of only
 * refreshing the list.
 */
package app.support;

import android.view.View;
import android.widget.AdapterView;

import app.albatross.vpn.AppsActivity;

/**
 * Item click listener for the apps activity's list view.
 */
public final class AppItemClickListener implements AdapterView.OnItemClickListener {
    public final AppsActivity activity;

    public AppItemClickListener(AppsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final AppEntry item = activity.shownApps.get(position);
        // set or unset the selection
        if (!activity.selectedApps.remove(item.packageName)) {
            activity.selectedApps.add(item.packageName);
        }
        // ensure the right mode
        if (activity.mode == 0) {
            activity.mode = 1;
            activity.saveSelection();
            activity.recreate();
        } else {
            activity.saveSelection();
            activity.refreshList();
        }
    }
}
