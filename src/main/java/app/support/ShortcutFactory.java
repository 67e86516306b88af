/*
 * Makes shortcut builders with the fixed ids "country" and "fastest"; withRank sets rank 4 and
 * returns the same builder for chaining, and publishShortcuts replaces the app's dynamic shortcuts
 * with the given list.
 */
package app.support;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutFactory {
    public static ShortcutInfo.Builder countryShortcutBuilder(Context context) {
        return new ShortcutInfo.Builder(context, "country");
    }

    public static ShortcutInfo.Builder fastestShortcutBuilder(Context context) {
        return new ShortcutInfo.Builder(context, "fastest");
    }

    public static ShortcutInfo.Builder withRank(ShortcutInfo.Builder shortcutInfoBuilder) {
        return shortcutInfoBuilder.setRank(4);
    }

    // Publishes a list of shortcuts to the system’s ShortcutManager.
    public static void publishShortcuts(ShortcutManager shortcutManager, List shortcuts) {
        shortcutManager.setDynamicShortcuts(shortcuts);
    }
}
