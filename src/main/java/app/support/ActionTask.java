/*
 * Performs one of four actions on the App held by holder, chosen by kind, with value as its
 * argument. Kind 0 checks value against VpnHelpers.tiers, stores the result in
 * VpnHelpers.selectedTier under the VpnHelpers class lock, and may apply it to the launcher
 * entries. Kind 1 shares value as plain text through a chooser, and kind 2 opens a settings
 * screen. Any other kind views value as a URI, and failures to start an activity are ignored.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.albatross.vpn.App;

/** Runs one of the app's actions: applying a tier icon, sharing text, opening settings or a link. */
public final class ActionTask implements Runnable {
  public final int kind;
  public final AppHolder holder;
  public final String value;

  public ActionTask(AppHolder holder, String value, int kind) {
    this.kind = kind;
    this.holder = holder;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (kind) {
        case 0: {
            App context = holder.app;
            // Uses the same lock as applyTierComponents' other callers for selectedTier and
            // mainStarted.
            synchronized (VpnHelpers.class) {
                // On a television, or when value is null, the tier becomes the empty string, which
                // applyTierComponents treats as the main entry.
                String tier = (value == null || AppUtils.isTelevision(context)) ? "" : value;
                boolean known = false;
                for (String str : VpnHelpers.tiers) {
                    if (str.equals(tier)) {
                        known = true;
                    }
                }
                // Names not in tiers also become the empty string, so a value such as "platinum"
                // selects the main entry.
                VpnHelpers.selectedTier = known ? tier : "";
                // Components are applied here only while mainStarted is false.
                if (!VpnHelpers.mainStarted) {
                    VpnHelpers.applyTierComponents(context);
                }
            }
            return;
        }
        case 1: {
            Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", value);
            try {
                // New-task is needed when starting from a non-activity context.
                holder.app.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception unused) {
            }
            return;
        }
        case 2: {
            Context context = holder.app;
            String action = "developer".equals(value) ? "android.settings.DEVICE_INFO_SETTINGS" : "android.settings.APPLICATION_DEVELOPMENT_SETTINGS";
            try {
                context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception unused3) {
                try {
                    // If the chosen settings screen cannot be started, the general settings screen
                    // is tried once before giving up.
                    context.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception unused4) {
                }
            }
            return;
        }
        default: {
            try {
                // A null or malformed value fails inside this try and is ignored like a missing
                // handler.
                holder.app.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception unused5) {
            }
            return;
        }
    }
}
}
