/*
 * Supplies the rows of the app-picker list, one per entry of the activity's shownApps, with icon,
 * label, package name and a check box showing whether selectedApps holds that package. The adapter
 * keeps no list of its own: count, items and rows are all read from the AppsActivity at the moment
 * the list asks, so rows follow whatever the activity holds then. Rows are built in code once,
 * then recycled through a holder stored in the view tag. Icons come from the activity's shared
 * iconCache, which is filled on first use per package.
 */
package app.support;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.R;

import java.util.HashMap;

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
        // The position serves as the id, so an id names a slot in shownApps rather than a
        // particular app, and its meaning changes whenever shownApps changes.
        return index;
    }

    @Override
    public final View getView(int index, View reusableView, ViewGroup parent)
    {
        AppsActivity owner = activity;
        HashMap<String, Drawable> iconCache = owner.iconCache;
        RowViewHolder holder;
        View rowView;
        // A null reusableView means there is no row to recycle: the layout is built once here and
        // the holder is stored in the tag, so later calls only rebind data.
        if (reusableView == null) {
            holder = new RowViewHolder();
            LinearLayout rowLayout = new LinearLayout(owner);
            rowView = rowLayout;
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            int rowPadding = VpnHelpers.dp(owner, 16.0F);
            int rowVerticalPadding = VpnHelpers.dp(owner, 6.0F);
            rowView.setPadding(rowPadding, rowVerticalPadding, rowPadding, rowVerticalPadding);
            holder.icon = new ImageView(owner);
            // Screen readers announce the row's content description instead of the icon.
            holder.icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            rowLayout.addView(holder.icon, new LinearLayout.LayoutParams(VpnHelpers.dp(owner, 36.0F), VpnHelpers.dp(owner, 36.0F)));
            LinearLayout detailsView = new LinearLayout(owner);
            detailsView.setOrientation(LinearLayout.VERTICAL);
            detailsView.setPadding(VpnHelpers.dp(owner, 12.0F), 0, 0, 0);
            holder.title = VpnHelpers.createText(owner, "", 15.0F, R.color.n_ink);
            holder.subtitle = VpnHelpers.createText(owner, "", 12.0F, R.color.muted);
            detailsView.addView(holder.title);
            detailsView.addView(holder.subtitle);
            // Width 0 with weight 1 gives the text the leftover space.
            rowLayout.addView(detailsView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            holder.checkBox = new CheckBox(owner);
            // With the box neither clickable nor focusable, touches and focus go to the row; the
            // box only mirrors selectedApps.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            rowLayout.addView(holder.checkBox);
            rowView.setMinimumHeight(VpnHelpers.dp(owner, 56.0F));
            rowView.setTag(holder);
        } else {
            rowView = reusableView;
            // Recycled rows must be ones this method built, since the tag is cast straight to
            // RowViewHolder.
            holder = (RowViewHolder) reusableView.getTag();
        }
        AppEntry entry = owner.shownApps.get(index);
        String packageName = entry.packageName;
        holder.title.setText(entry.label);
        holder.subtitle.setText(packageName);
        boolean selected = owner.selectedApps.contains(packageName);
        holder.checkBox.setChecked(selected);
        // The box is greyed out only while mode is 0, yet its checked state is still set from
        // selectedApps.
        holder.checkBox.setEnabled(owner.mode != 0);
        // a missing icon is cached as null so the lookup is not repeated
        Drawable cachedIcon = iconCache.get(packageName);
        // get alone cannot tell a stored null from an absent key; containsKey lets a package whose
        // icon lookup failed skip the PackageManager call next time.
        if (cachedIcon == null && !iconCache.containsKey(packageName)) {
            cachedIcon = null;
            try {
                cachedIcon = owner.getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                cachedIcon = null;
            }
            iconCache.put(packageName, cachedIcon);
        }
        holder.icon.setImageDrawable(cachedIcon);
        int mode = owner.mode;
        // An app skips the VPN when its selection matches mode 1: mode 1 and selected gives
        // "skips", mode 2 and unselected gives "skips", mode 2 and selected gives "uses", and mode
        // 0 always gives "uses".
        String action = mode != 0 && selected == (mode == 1) ? "skips the VPN" : "uses the VPN";
        rowView.setContentDescription(entry.label + ", " + action);
        return rowView;
    }
}
