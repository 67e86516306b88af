/*
 * Backs a quick settings tile that mirrors the tunnel state and toggles it on tap. refreshTile
 * reads the current state from TunnelService and writes the icon, active flag, labels and
 * accessibility text; it runs when the tile starts listening or is added. A tap on a locked secure
 * device first waits for unlock. toggleConnection then sends a toggle to the service, or opens
 * ShortcutActivity when consent is missing or the service cannot start.
 */
package app.albatross.vpn;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import compat.CompatApi;

import app.support.DispatchTask;
import app.support.TileHelper;
import app.support.TileUtils;
import app.support.DeviceHelpers;
import app.support.ServerInfo;

@TargetApi(Build.VERSION_CODES.N)
public final class ConnectTile extends TileService {
    public final void refreshTile() {
        Tile t = CompatApi.getTile(this);
        if (t == null) return;
        ServerInfo st = TunnelService.currentStateOf(this);
        boolean on = st.isActive();
        String country = st.countryCode;
        int s = st.state;
        CompatApi.setTileIcon(t, Icon.createWithResource(this, R.drawable.ic_stat));
        CompatApi.setTileState(t, on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        final String stateLabel;
        // State 2 prefixes the country code when one is present, so a country "DE" yields "DE "
        // followed by the label; an empty code leaves the label alone.
        if (s == 2) {
            stateLabel = (country.isEmpty() ? "" : country + " ") + st.label();
        } else stateLabel = st.label();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Two-line tile: app name + dynamic state on Q+
            CompatApi.setTileLabel(t, TileUtils.appName(this));
            t.setSubtitle(stateLabel);
        } else {
            // Single line before Q: the state when connected, otherwise the app name
            CompatApi.setTileLabel(t, s == 2 ? st.label() : TileUtils.appName(this));
        }
        // The description always pairs the app name with the state label, so screen readers hear
        // both on every version.
        CompatApi.setTileDescription(t, TileUtils.appName(this) + ", " + st.label());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) t.setStateDescription(st.label());
        CompatApi.updateTile(t);
    }

    public final void toggleConnection() {
        // Not consented: open the app so the permission flow runs there.
        if (DeviceHelpers.prepareVpn(this) != null) {
            Intent open = new Intent(this, ShortcutActivity.class)
                    .setAction("app.albatross.vpn.sc.CONNECT_LAST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On Android 14 and later the activity is launched through an immutable PendingIntent;
            // older versions pass the intent itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TileHelper.startTileActivity(this, PendingIntent.getActivity(
                        this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else CompatApi.startActivityFromTile(this, open);
            return;
        }
        // If the service cannot start, open the app through ShortcutActivity instead.
        if (!TunnelService.startSafely(this, new Intent("app.albatross.vpn.TOGGLE"))) {
            Intent open = new Intent(this, ShortcutActivity.class)
                    .setAction("app.albatross.vpn.sc.TOGGLE")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                TileHelper.startTileActivity(this, PendingIntent.getActivity(
                        this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else CompatApi.startActivityFromTile(this, open);
            return;
        }
        Tile t = CompatApi.getTile(this);
        if (t != null) {
            // Predict the state optimistically.
            boolean on = TunnelService.currentStateOf(this).isActive();
            CompatApi.setTileState(t, on ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                t.setSubtitle(on ? "Disconnecting…" : "Connecting…");
            CompatApi.updateTile(t);
        }
    }

    @Override
    public final void onClick() {
        // Only a device that is both locked and secure defers the toggle to a task run after
        // unlock; a locked but insecure one toggles at once.
        if (CompatApi.isLocked(this) && CompatApi.isSecure(this)) {
            CompatApi.requestUnlock(this, new DispatchTask(1, this));
            return;
        }
        toggleConnection();
    }

    @Override public final void onStartListening() { refreshTile(); }
    @Override public final void onTileAdded() { refreshTile(); }
}
