/*
 * Orders AppEntry objects so that those whose package is in the activity's selectedApps come
 * first. Negating both flags lets false sort before true, putting selected entries ahead; two
 * selected or two unselected entries compare equal and keep their order under a stable sort.
 */
package app.support;

import app.albatross.vpn.AppsActivity;

import java.util.Comparator;

public final class SelectedFirstComparator implements Comparator
{
    public final AppsActivity activity;

    public SelectedFirstComparator(AppsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second)
    {
        AppEntry a = (AppEntry) first;
        AppEntry b = (AppEntry) second;
        boolean aSelected = this.activity.selectedApps.contains(a.packageName);
        boolean bSelected = this.activity.selectedApps.contains(b.packageName);
        return Boolean.compare(!aSelected, !bSelected);
    }
}
