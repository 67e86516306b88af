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

  public ActionTask(AppHolder holder_, String id, int type) {
    kind = type;
    holder = holder_;
    value = id;
  }

  @Override
  public final void run() {
    int id = kind;
    AppHolder actions = holder;
    switch (id) {
        case 0: {
            String value = this.value;
            App context = actions.app;
            // Uses the same lock as applyTierComponents' other callers for selectedTier and
            // tiersLoaded.
            synchronized (VpnHelpers.class) {
                // A null value or a television gives the empty tier, which means the main entry.
                String value2 = (value == null || AppUtils.isTelevision(context)) ? "" : value;
                boolean z2 = false;
                for (String str : VpnHelpers.tiers) {
                    if (str.equals(value2)) {
                        z2 = true;
                    }
                }
                // Names outside the tier list also fall back to the main entry.
                VpnHelpers.selectedTier = z2 ? value2 : "";
                // Components are applied here only while tiersLoaded is false.
                if (!VpnHelpers.tiersLoaded) {
                    VpnHelpers.applyTierComponents(context);
                }
            }
            return;
        }
        case 1: {
            String value2 = this.value;
            Context context2 = actions.app;
            Intent intent = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", value2);
            try {
                // New-task is needed when starting from a non-activity context. The low bit grants
                // read access to URIs.
                context2.startActivity(Intent.createChooser(intent, null).addFlags(268435457));
            } catch (Exception unused) {
            }
            return;
        }
        case 2: {
            String value3 = this.value;
            Context context3 = actions.app;
            // "developer" opens device info, and any other value opens the developer settings
            // page.
            String action = "developer".equals(value3) ? "android.settings.DEVICE_INFO_SETTINGS" : "android.settings.APPLICATION_DEVELOPMENT_SETTINGS";
            try {
                context3.startActivity(new Intent(action).addFlags(268435456));
            } catch (Exception unused3) {
                try {
                    // Falls back to the main settings where the specific page is missing.
                    context3.startActivity(new Intent("android.settings.SETTINGS").addFlags(268435456));
                } catch (Exception unused4) {
                }
            }
            return;
        }
        default: {
            String value4 = this.value;
            try {
                // A link that no activity can handle fails in startActivity and is ignored.
                actions.app.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(value4)).addFlags(268435456));
            } catch (Exception unused5) {
            }
            return;
        }
    }
}
}
