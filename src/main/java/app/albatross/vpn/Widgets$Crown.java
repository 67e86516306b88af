package app.albatross.vpn;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.support.DeviceHelpers;

public final class Widgets$Crown extends AppWidgetProvider {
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
        // one view set for every id, built from the state that includes a pause
        mgr.updateAppWidget(ids, DeviceHelpers.buildCrownViews(context, TunnelService.currentStateOf(context)));
    }
}
