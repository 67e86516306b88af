/*
 * Orders AppEntry objects by label, ignoring case, so "maps" and "Maps" compare equal.
 */
package app.support;

import java.util.Comparator;

public final class LabelComparator implements Comparator
{
    @Override
    public final int compare(Object left, Object right)
    {
        AppEntry a = (AppEntry) left;
        AppEntry b = (AppEntry) right;
        return a.label.compareToIgnoreCase(b.label);
    }
}
