package app.support;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.R;

import java.util.HashMap;

/**
 * Rows come from activity.shownApps; ids are just positions, so they change whenever the list is
 * filtered.
 */
public final class AppListAdapter extends BaseAdapter
{
    public final AppsActivity activity;

    public AppListAdapter(AppsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final int getCount()
    {
        return activity.shownApps.size();
    }

    @Override
    public final Object getItem(int index)
    {
        return activity.shownApps.get(index);
    }

    @Override
    public final long getItemId(int index)
    {
        return (long)index;
    }

    @Override
    public final View getView(int index, View reusableView, ViewGroup parent)
    {
        AppsActivity owner = activity;
        HashMap iconCache = owner.appIndex;
        RowViewHolder holder;
        View rowView;
        // A row is built in code once, and the views are recycled through the holder kept in its
        // tag.
        if (reusableView == null) {
            holder = new RowViewHolder();
            LinearLayout rowLayout = new LinearLayout(owner);
            rowView = rowLayout;
            // Gravity 16 is CENTER_VERTICAL.
            rowLayout.setGravity(16);
            int rowPadding = VpnHelpers.dp(owner, 16.0F);
            int rowVerticalPadding = VpnHelpers.dp(owner, 6.0F);
            rowView.setPadding(rowPadding, rowVerticalPadding, rowPadding, rowVerticalPadding);
            holder.icon = new ImageView(owner);
            // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO; screen readers announce the row's content
            // description instead of the icon.
            holder.icon.setImportantForAccessibility(2);
            rowLayout.addView(holder.icon, new LinearLayout.LayoutParams(VpnHelpers.dp(owner, 36.0F), VpnHelpers.dp(owner, 36.0F)));
            LinearLayout detailsView = new LinearLayout(owner);
            // 1 is vertical.
            detailsView.setOrientation(1);
            detailsView.setPadding(VpnHelpers.dp(owner, 12.0F), 0, 0, 0);
            holder.title = VpnHelpers.createText(owner, "", 15.0F, R.color.n_ink);
            holder.subtitle = VpnHelpers.createText(owner, "", 12.0F, R.color.muted);
            detailsView.addView(holder.title);
            detailsView.addView(holder.subtitle);
            // Width 0 with weight 1 gives the text the leftover space; -2 is WRAP_CONTENT.
            rowLayout.addView(detailsView, new LinearLayout.LayoutParams(0, -2, 1.0F));
            holder.checkBox = new CheckBox(owner);
            // The checkbox takes no taps or focus, so touches reach the row.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            rowLayout.addView(holder.checkBox);
            rowView.setMinimumHeight(VpnHelpers.dp(owner, 56.0F));
            rowView.setTag(holder);
        } else {
            rowView = reusableView;
            holder = (RowViewHolder) reusableView.getTag();
        }
        AppsActivity activity2 = activity;
        AppEntry entry = (AppEntry) activity2.shownApps.get(index);
        TextView titleView = holder.title;
        String appName = entry.label;
        String packageName = entry.packageName;
        titleView.setText(appName);
        holder.subtitle.setText(packageName);
        boolean selected = activity2.selectedApps.contains(packageName);
        CheckBox check = holder.checkBox;
        check.setChecked(selected);
        CheckBox check2 = holder.checkBox;
        // In mode 0 the checkbox is shown disabled.
        boolean rowClickable = activity2.mode != 0;
        check2.setEnabled(rowClickable);
        // a missing icon is cached as null so the lookup is not repeated
        Drawable cachedIcon = (Drawable) iconCache.get(packageName);
        // containsKey tells a cached missing icon apart from a package not looked up yet.
        if (cachedIcon == null && !iconCache.containsKey(packageName)) {
            cachedIcon = null;
            try {
                cachedIcon = activity2.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                cachedIcon = null;
            }
            iconCache.put(packageName, cachedIcon);
        }
        holder.icon.setImageDrawable(cachedIcon);
        int mode = activity2.mode;
        // Mode 1 announces selected apps as skipping; other nonzero modes announce unselected apps
        // as skipping; mode 0 always says "uses".
        String action = mode != 0 && selected == (mode == 1) ? "skips the VPN" : "uses the VPN";
        rowView.setContentDescription(entry.label + ", " + action);
        return rowView;
    }
}
