/*
 * Holds the title, subtitle, icon and check box of one list row; fields start null.
 */
package app.support;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row.
 */
public final class RowViewHolder {
  public TextView title;
  public TextView subtitle;
  public ImageView icon;
  public CheckBox checkBox;
}
