package app.support;

import android.content.Intent;

import app.albatross.vpn.GuideActivity;
import app.albatross.vpn.ShortcutActivity;

/**
 * Action 0 opens the guide on the "tile" topic and then finishes. Any other value only finishes
 * the activity.
 */
public final class ShortcutTask implements Runnable {
    public final int action;
    public final ShortcutActivity activity;

    public ShortcutTask(ShortcutActivity shortcutActivity, int i) {
        this.action = i;
        this.activity = shortcutActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        ShortcutActivity shortcutActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = ShortcutActivity.unusedCode;
                shortcutActivity.getClass();
                shortcutActivity.startActivity(new Intent(shortcutActivity, GuideActivity.class).putExtra("topic", "tile"));
                shortcutActivity.finish();
                return;
            default:
                shortcutActivity.finish();
                return;
        }
    }
}
