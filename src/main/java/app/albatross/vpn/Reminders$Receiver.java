/*
 * Handles three reminder notification actions. NOT_NOW cancels notification 11 and reports
 * "m3_dismiss". LATER cancels notification 12, moves the saved reminder timestamp twelve hours
 * ahead and reports "m10_dismiss". CHECK runs a ReceiverTask on a new thread. Any other action
 * does nothing.
 */
package app.albatross.vpn;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.AppUtils;
import app.support.Counters;
import app.support.ReceiverTask;

// Handles the actions of the reminder notifications.
public final class Reminders$Receiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String action = intent.getAction();
        if ("app.albatross.vpn.reminders.NOT_NOW".equals(action)) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(11);
            AppUtils.reportShown(app, "m3_dismiss");
        } else if ("app.albatross.vpn.reminders.LATER".equals(action)) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(12);
            // Ask again twelve hours after the tap.
            Counters state = AppUtils.loadReminderState(app);
            // The L suffix does the product in long arithmetic: 12 * 3600 * 1000 = 43,200,000 ms,
            // added to the current time.
            state.timestamp = System.currentTimeMillis() + 12L * 3600 * 1000;
            AppUtils.saveReminderState(app, state);
            AppUtils.reportShown(app, "m10_dismiss");
        } else if ("app.albatross.vpn.reminders.CHECK".equals(action)) {
            // goAsync keeps the broadcast open after onReceive returns, and the PendingResult goes
            // to the ReceiverTask so the broadcast can be completed from the background thread.
            final PendingResult pending = goAsync();
            new Thread(new ReceiverTask(app, pending, 1)).start();
        }
    }
}
