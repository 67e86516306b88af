package app.albatross.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import app.support.TunnelState;
import app.support.WidgetUpdater;

public final class Widgets$Status extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        // adding the first widget of this kind drops the shared cache, under the WidgetUpdater
        // class lock
        synchronized (WidgetUpdater.class) {
            WidgetUpdater.cache = null;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // the state is read once so every widget shows the same one
        TunnelState st = TunnelService.currentStateOf(context);
        for (int id : ids) {
            // each widget is built at its own size
            mgr.updateAppWidget(id, WidgetUpdater.buildStatusViews(context, st, WidgetUpdater.statusWidgetSize(context, mgr, id)));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle options) {
        // a resized widget is rebuilt at its new size
        mgr.updateAppWidget(id, WidgetUpdater.buildStatusViews(context, TunnelService.currentStateOf(context),
                WidgetUpdater.statusWidgetSize(context, mgr, id)));
    }
}
