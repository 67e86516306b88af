/*
 * Passes the pending intent to the tile, which starts it and collapses the panel.
 */
package app.support;

import android.app.PendingIntent;

import app.albatross.vpn.ConnectTile;

public abstract class TileHelper {
    // startActivityAndCollapse(PendingIntent) requires API 34.
    public static void startTileActivity(ConnectTile connectTile, PendingIntent pendingIntent) {
        connectTile.startActivityAndCollapse(pendingIntent);
    }
}
