/*
 * Finishes the shortcut activity when run. Action 0 first opens the guide with the "tile" topic,
 * and any other code only finishes.
 */
package app.support;

import android.content.Intent;

import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.ShortcutActivity;

public final class ShortcutTask implements Runnable {
    public final int action;
    public final ShortcutActivity activity;

    public ShortcutTask(ShortcutActivity shortcutActivity, int action) {
        this.action = action;
        this.activity = shortcutActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ShortcutActivity shortcutActivity = this.activity;
        switch (action) {
            case 0:
                shortcutActivity.startActivity(new Intent(shortcutActivity, GuideActivity.class).putExtra("topic", "tile"));
                shortcutActivity.finish();
                return;
            default:
                shortcutActivity.finish();
                return;
        }
    }
}
