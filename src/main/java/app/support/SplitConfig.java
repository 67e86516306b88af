package app.support;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import model.Entry;
import runtime.Checks;

import java.util.HashSet;

public final class SplitConfig {
    // either an Entry or the set of package names loaded from preferences
    public final Object apps;
    public final int mode;

    public SplitConfig(Entry entry, int mode) {
        // Rejects a null entry.
        Checks.checkNotNull(entry);
        this.apps = entry;
        this.mode = mode;
    }

    // Loads the split-tunnel configuration from stored application preferences.
    public static SplitConfig load(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("split", Context.MODE_PRIVATE);
        // Missing keys give mode 0 and an empty set. The copy keeps edits off the set
        // SharedPreferences returned, which must not be modified.
        return new SplitConfig(sharedPreferences.getInt("mode", 0), new HashSet(sharedPreferences.getStringSet("apps", new HashSet())));
    }

    public SplitConfig(int mode, HashSet apps) {
        this.mode = mode;
        this.apps = apps;
    }
}
