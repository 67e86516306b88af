/*
 * Draws each status widget from TunnelService.currentStateOf, sized for that widget instance by
 * DeviceHelpers. An update reads the state once and draws every id from it, and a resize redraws
 * only the changed widget with the current state.
 */
package app.albatross.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import app.support.ServerInfo;
import app.support.DeviceHelpers;

public final class Widgets$Status extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        // adding the first widget of this kind drops the shared cache, under the DeviceHelpers
        // class lock
        synchronized (DeviceHelpers.class) {
            DeviceHelpers.lastKey = null;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Read once, so every widget in this batch shows the same state.
        ServerInfo st = TunnelService.currentStateOf(context);
        for (int id : ids) {
            mgr.updateAppWidget(id, DeviceHelpers.buildStatusViews(context, st, DeviceHelpers.statusWidgetSize(context, mgr, id)));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle options) {
        // Called when a widget is resized, so its views are rebuilt at the new size.
        mgr.updateAppWidget(id, DeviceHelpers.buildStatusViews(context, TunnelService.currentStateOf(context),
                DeviceHelpers.statusWidgetSize(context, mgr, id)));
    }
}
