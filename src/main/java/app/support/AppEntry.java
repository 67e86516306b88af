package app.support;

/**
 * One installed app in the split-tunnelling list.
 */
public final class AppEntry {
    public final String packageName;
    public final String label;
    /** A system app with no launcher entry; hidden unless system apps are shown or it is ticked. */
    public final boolean system;

    public AppEntry(String packageName, String label, boolean system) {
        this.packageName = packageName;
        this.label = label;
        this.system = system;
    }
}
