/*
 * Reacts to a mode checkbox on the apps screen being turned on: it stores this listener's mode on
 * the activity, saves the selection and refreshes the list, while unchecking does nothing.
 */
package app.support;

import android.widget.CompoundButton;

import app.albatross.vpn.AppsActivity;

/**
 * Listens for activity checkbox changes
 */
public final class AppCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final AppsActivity activity;

    public final int mode;

    public AppCheckListener(AppsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            activity.mode = this.mode;
            activity.saveSelection();
            activity.refreshList();
        }
    }
}
