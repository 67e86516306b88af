/*
 * Finishes the shortcut activity when its dialog is dismissed, so the activity does not stay open
 * once the dialog is gone.
 */
package app.support;

import android.content.DialogInterface;

import app.albatross.vpn.ShortcutActivity;

public final class ShortcutDismissListener implements DialogInterface.OnDismissListener {
    public final ShortcutActivity activity;

    public ShortcutDismissListener(ShortcutActivity shortcutActivity) {
        this.activity = shortcutActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
