/*
 * Handles two broadcasts: POST decides whether to show the next tip notification now, and
 * DISMISSED counts dismissals. Both load a StatusRecord through AppUtils, change it, save it and
 * schedule the next run. A posted tip carries a tap intent that opens a screen chosen by the tip's
 * kind, and a delete intent that sends DISMISSED back here. Tips stop after two posts or two
 * dismissals, and for good when notifications cannot be shown at all.
 */
package app.albatross.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.support.NotificationFactory;
import app.support.PushQueue;
import app.support.StatusRecord;
import app.support.AppUtils;
import app.support.DeviceHelpers;

import java.util.TimeZone;

// Posts the "what's new" notification and records when it is dismissed.
public final class WhatsNew$Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        StatusRecord record;
        // Actions other than POST and DISMISSED do nothing.
        if (!"app.albatross.vpn.whatsnew.POST".equals(action)) {
            if ("app.albatross.vpn.whatsnew.DISMISSED".equals(action)) {
                record = AppUtils.loadWhatsNew(appContext);
                // each dismissal is counted; from the second one on, the tips stop
                record.dismissals++;
                if (record.dismissals >= 2) {
                    record.stopped = true;
                    record.running = false;
                }
                AppUtils.saveWhatsNewState(appContext, record);
                // Scheduling runs even when this dismissal has just stopped the tips.
                AppUtils.scheduleWhatsNew(appContext);
            }
            return;
        }
        record = AppUtils.loadWhatsNew(appContext);
        PushQueue tip = DeviceHelpers.activeTip(record);
        // null = nothing to post
        if (tip == null) {
            return;
        }
        String content = (String) tip.exact;
        long now = System.currentTimeMillis();

        // more than 5 minutes before the planned time: reschedule instead of posting
        if (DeviceHelpers.nextWhatsNewTime(record, now, TimeZone.getDefault()) > now + 5L * 60 * 1000) {
            // For example, with the planned time at 10:00, a broadcast at 9:50 is 10 minutes early
            // and is rescheduled, while one at 9:56 goes on to post.
            AppUtils.scheduleWhatsNew(appContext);
            return;
        }

        // If the app cannot notify, tips stop for good and nothing is scheduled.
        if (!AppUtils.canNotify(appContext)) {
            record.stopped = true;
            record.running = false;
            AppUtils.saveWhatsNewState(appContext, record);
            return;
        }

        if (!AppUtils.hasNotificationPermission(appContext)) {
            // try again in 12 hours
            record.notBefore = now + 12L * 60 * 60 * 1000;
            // The wait is 43,200,000 ms; the record is saved before scheduling.
            AppUtils.saveWhatsNewState(appContext, record);
            AppUtils.scheduleWhatsNew(appContext);
            return;
        }

        // The request code differs per post (count 0 gives 20, count 1 gives 21), so the tap
        // intents do not overwrite each other's extras.
        int contentId = record.count + 20;
        String kind = (String) tip.executor;
        Intent target;
        // The tip's kind picks the screen to open; an unknown kind opens the main screen.
        switch (kind) {
            case "pin_widget":
                target = new Intent(appContext, ShortcutActivity.class)
                        .setAction("app.albatross.vpn.sc.PIN_WIDGET");
                break;
            case "add_tile":
                target = new Intent(appContext, ShortcutActivity.class)
                        .setAction("app.albatross.vpn.sc.ADD_TILE");
                break;
            case "rules":
                target = new Intent(appContext, RulesActivity.class);
                break;
            case "guide_shortcuts":
                target = new Intent(appContext, GuideActivity.class)
                        .putExtra("topic", "shortcuts");
                break;
            default:
                target = MainActivity.openIntent(appContext);
                break;
        }

        // the tap carries the message id so the opened screen knows which message was tapped
        PendingIntent tap = PendingIntent.getActivity(appContext, contentId,
                target
                        .putExtra("whatsnew_tapped", true)
                        .putExtra("whatsnew_id", (String) tip.prefixes)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationFactory.createWhatsNewBuilder(appContext)
                : new Notification.Builder(appContext);
        builder.setSmallIcon(R.drawable.ic_stat).setColor(appContext.getColor(R.color.sapphire))
                .setContentTitle((String) tip.suffixes)
                .setContentText(content)
                .setStyle(new Notification.BigTextStyle().bigText(content))
                .setContentIntent(tap)
                .setDeleteIntent(PendingIntent.getBroadcast(appContext, 1,
                        new Intent(appContext, WhatsNew$Receiver.class).setAction("app.albatross.vpn.whatsnew.DISMISSED"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, (String) tip.queue, tap).build());
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        try {
            // Id 10 is fixed, so a new tip replaces an older one still showing; if posting is
            // denied, the record is left unchanged and nothing is rescheduled.
            appContext.getSystemService(NotificationManager.class).notify(10, builder.build());
        } catch (SecurityException denied) {
            return;
        }

        record.lastPosted = now; // when the message was last posted
        record.count++;
        // once count reaches 2 the tips stop running
        if (record.count >= 2) {
            record.running = false; // stop after two posts
        }
        // Saving happens before scheduling, so the next schedule sees the new count and running
        // flag.
        AppUtils.saveWhatsNewState(appContext, record);
        AppUtils.scheduleWhatsNew(appContext);
    }
}
