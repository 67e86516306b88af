/*
 * Static forwarders, each passing its arguments to one platform method and returning what that
 * method returns; none keeps state. The tile helpers act on the tile of the service passed in. The
 * telephony pair works together: defaultDataSubscriptionId gives the id that forSubscription binds
 * a manager to.
 */
package compat;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/** Platform calls from API 24 (N): tiles, the default network and the data subscription. */
public abstract class CompatApi {
    /**
     * The callback follows whichever network the system treats as default, and moves with it when
     * that changes.
     */
    public static void registerDefaultNetworkCallback(ConnectivityManager cm, ConnectivityManager.NetworkCallback callback) {
        cm.registerDefaultNetworkCallback(callback);
    }

    public static int defaultDataSubscriptionId() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    public static TelephonyManager forSubscription(TelephonyManager tm, int subscriptionId) {
        return tm.createForSubscriptionId(subscriptionId);
    }

    public static boolean areNotificationsEnabled(NotificationManager nm) {
        return nm.areNotificationsEnabled();
    }

    /**
     * Asks the system to bind the tile service named by the component so that it can refresh its
     * tile.
     */
    public static void requestListeningState(Context context, ComponentName tile) {
        TileService.requestListeningState(context, tile);
    }

    public static Tile getTile(TileService service) {
        return service.getQsTile();
    }

    public static void setTileIcon(Tile tile, Icon icon) {
        tile.setIcon(icon);
    }

    public static void setTileState(Tile tile, int state) {
        tile.setState(state);
    }

    public static void setTileLabel(Tile tile, CharSequence label) {
        tile.setLabel(label);
    }

    public static void setTileDescription(Tile tile, CharSequence description) {
        tile.setContentDescription(description);
    }

    /**
     * The setters above change only this object; the tile on screen changes after this call.
     */
    public static void updateTile(Tile tile) {
        tile.updateTile();
    }

    public static void startActivityFromTile(TileService service, Intent intent) {
        service.startActivityAndCollapse(intent);
    }

    public static boolean isLocked(TileService service) {
        return service.isLocked();
    }

    public static boolean isSecure(TileService service) {
        return service.isSecure();
    }

    /**
     * then runs only after the user unlocks the device.
     */
    public static void requestUnlock(TileService service, Runnable then) {
        service.unlockAndRun(then);
    }
}
