/*
 * Holds the static helpers behind the app's plan reminders and its what's-new notification, plus
 * small device, formatting and validation checks. checkReminders drives the reminder path: it
 * loads the account and the reminder counters from the "reminders" preferences and asks
 * pickReminder for a prompt. It posts the prompt with showReminder, and only after a successful
 * post does it save the updated counters and report the event. The what's-new path keeps its state
 * in the "whatsnew" preferences, and scheduleWhatsNew turns that state into a single alarm.
 * loadReminderState and loadWhatsNew read the same keys their save methods write, so renaming a
 * key on one side loses the stored value.
 */
package app.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import app.albatross.vpn.App;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.R;
import app.albatross.vpn.Reminders$Receiver;
import app.albatross.vpn.WhatsNew$Receiver;

import compat.CompatApi;
import common.ReminderPrompt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class AppUtils {
    public static long lastCheck = 0L;
    /**
     * Tried in this order by openVpnSettings; the second entry is used only when the first cannot
     * be started.
     */
    public static final String[] settingsActions = {
            Settings.ACTION_VPN_SETTINGS,
            "android.net.vpn.SETTINGS"
    };

    /**
     * Reads the account snapshot from the same "reminders" file that also stores the reminder
     * counters. The field names do not match the keys: "signed_in" fills connected, "trial" fills
     * running, "quota" fills rxBytes, "used" fills txBytes, "resets" fills startTime and "expires"
     * fills lastUpdate. Every missing key reads as false or 0, so an empty file gives an account
     * for which pickReminder returns null.
     */
    public static ConnectionState loadAccount(Context context) {
        SharedPreferences s = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        ConnectionState account = new ConnectionState();
        account.connected = s.getBoolean("signed_in", false);
        account.running = s.getBoolean("trial", false);
        account.rxBytes = s.getLong("quota", 0L);
        account.txBytes = s.getLong("used", 0L);
        account.startTime = s.getLong("resets", 0L);
        account.lastUpdate = s.getLong("expires", 0L);
        return account;
    }

    /**
     * Accepts only literal addresses: the pattern admits digits and dots, or hex digits with at
     * least one colon, so a hostname such as "example.com" is rejected before
     * InetAddress.getByName is reached. Null or empty input throws UnknownHostException as well.
     */
    public static InetSocketAddress parseSocketAddress(int port, String host) throws UnknownHostException {
        if (host == null || host.isEmpty() || !host.matches("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
            throw new UnknownHostException("not an address: " + host);
        }
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }

    /**
     * Used by scheduleWhatsNew to decide whether the what's-new sequence may go on; a missing
     * NotificationManager gives false.
     */
    public static boolean canNotify(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null || (Build.VERSION.SDK_INT >= 24
                && !CompatApi.areNotificationsEnabled(notifications)
                && AppUtils.hasNotificationPermission(context))) {
            return false;
        }
        // From API 26, a what's-new channel set to IMPORTANCE_NONE also blocks posting; a channel
        // that does not exist yet does not.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationFactory.getWhatsNewChannel(notifications);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized on the class, so two callers cannot both pick and post the same prompt before
     * either has saved the counters. The counters change only after showReminder reports success,
     * so a blocked or failed post leaves the state as it was, and the same prompt is picked again
     * on the next call.
     */
    public static synchronized void checkReminders(Context context) {
        ConnectionState account = AppUtils.loadAccount(context);
        Counters reminders = AppUtils.loadReminderState(context);
        long now = System.currentTimeMillis();
        boolean suppressed = AppUtils.readNoReminders(context);
        boolean appOpen = (MainActivity) MainActivity.currentActivity.get() != null;
        ReminderPrompt prompt = AppUtils.pickReminder(account, reminders, now, TimeZone.getDefault(), suppressed, appOpen);
        if (prompt == null || !AppUtils.showReminder(context, prompt)) {
            return;
        }
        // For the plan-end prompt, storing the current "expires" value marks that end date as
        // shown, and clearing end_later drops any pending deferral. pickReminder then skips m10
        // for the same end date until end_later is set to a positive time. For the data prompt,
        // storing the current quota stops m3 for that quota value.
        if (prompt.kind.equals("m10")) {
            reminders.bytesOut = account.lastUpdate;
            reminders.timestamp = 0L;
        } else {
            reminders.bytesIn = account.rxBytes;
        }
        AppUtils.saveReminderState(context, reminders);
        // The event name is the kind plus "_shown", for example "m10_shown".
        AppUtils.reportShown(context, prompt.kind + "_shown");
    }

    /**
     * Sends the named field on a new thread only when the App has an engineResult. The value is
     * read under the App's lock, the same lock VpnActionTask holds when it clears it, and a null
     * result skips the report.
     */
    public static void reportShown(Context context, String field) {
        App app = (App) context.getApplicationContext();
        String result;
        synchronized (app) {
            result = app.engineResult;
        }
        if (result != null) {
            new Thread(new BackgroundJob(result, field, 4)).start();
        }
    }

    /**
     * Reads no storage and uses only its arguments, so a caller can pass a fixed now and zone. The
     * plan-end prompt m10 is checked first and wins over the data prompt m3 when both apply.
     */
    public static ReminderPrompt pickReminder(ConnectionState account, Counters reminders, long now, TimeZone zone, boolean suppressed, boolean appOpen) {
        if (suppressed || appOpen) {
            return null;
        }

        boolean activePayAsYouGo = account.connected && !account.running;
        if (activePayAsYouGo && account.lastUpdate > 0L) {
            // lastUpdate holds the "expires" value in seconds and is turned into milliseconds
            // here. Only an end between now and 86,400,000 ms (24 hours) ahead qualifies: with now
            // at 1,000,000,000 ms and expires at 1,003,600 s, the remaining 3,600,000 ms passes,
            // while an end already past or 25 hours away gives no m10.
            long expiresAt = account.lastUpdate * 1000L;
            long remaining = expiresAt - now;
            if (remaining > 0L && remaining <= 86400000L) {
                // The prompt fires when this end date was never shown (end_shown differs), or when
                // it was shown and a positive end_later time has been reached.
                boolean needsEndDate = reminders.bytesOut != account.lastUpdate;
                boolean pastDeferral = reminders.bytesOut == account.lastUpdate
                        && reminders.timestamp > 0L && now >= reminders.timestamp;
                if (needsEndDate || pastDeferral) {
                    Calendar endDay = Calendar.getInstance(zone);
                    Calendar today = Calendar.getInstance(zone);
                    endDay.setTimeInMillis(expiresAt);
                    today.setTimeInMillis(now);
                    // Fields 1 and 6 are Calendar.YEAR and Calendar.DAY_OF_YEAR, compared in the
                    // given zone. Because the end is at most 24 hours away, any day other than
                    // today is the next one, hence "tomorrow".
                    boolean endsToday = endDay.get(1) == today.get(1)
                            && endDay.get(6) == today.get(6);
                    return new ReminderPrompt(
                            "m10",
                            "Your plan ends " + (endsToday ? "today" : "tomorrow"),
                            "Renew with a seller to keep connecting.",
                            "Remind me later"
                    );
                }
            }
        }

        // The data prompt needs a positive quota and a "resets" value of 0 or less.
        if (activePayAsYouGo
                && account.rxBytes > 0L
                && account.startTime <= 0L) {
            // Near the limit means 95% of the quota used, or under 512 MiB (536,870,912 bytes)
            // left. With a 10 GiB quota and 400 MiB left, the 419,430,400 remaining bytes are
            // under the floor, and the body reads "0.4 GB of 10 GB left.". The prompt is skipped
            // while data_shown already equals this quota.
            long remainingBytes = account.rxBytes - account.txBytes;
            boolean nearLimit = account.txBytes >= account.rxBytes * 95L / 100L
                    || remainingBytes < 512L * 1024L * 1024L;
            if (nearLimit && reminders.bytesIn != account.rxBytes) {
                // Usage above the quota would make the difference negative, so it is clamped to 0
                // and shows as "0 GB".
                String body = AppUtils.formatGigabytes(Math.max(0L, account.rxBytes - account.txBytes))
                        + " of " + AppUtils.formatGigabytes(account.rxBytes) + " left.";
                return new ReminderPrompt("m3", "Your data is almost used up", body, "Not now");
            }
        }

        return null;
    }

    /**
     * Converts at 2^30 bytes per GB. Values of 10 or more, or within 0.05 of a whole number, print
     * with no decimals: 12.7 gives "13 GB" and 2.03 gives "2 GB", while 1.5 gives "1.5 GB".
     * Locale.US keeps the decimal separator a dot on every device.
     */
    public static String formatGigabytes(long bytes) {
        double gigabytes = bytes / (double) (1L << 30);
        return gigabytes >= 10.0 || Math.abs(gigabytes - Math.rint(gigabytes)) < 0.05
                ? String.format(Locale.US, "%.0f GB", gigabytes)
                : String.format(Locale.US, "%.1f GB", gigabytes);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. Masking with 15 after the
     * shift drops the sign extension, so byte -1 gives "ff" and 10 gives "0a"; an empty array
     * gives an empty string.
     */
    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte value : data) {
            hex.append(Character.forDigit((value >> 4) & 15, 16));
            hex.append(Character.forDigit(value & 15, 16));
        }
        return hex.toString();
    }

    public static boolean isTelevision(Context context) {
        try {
            UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            // The leanback feature is the fallback check, and any exception counts as not a
            // television.
            if (modeManager != null && modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return context.getPackageManager().hasSystemFeature("android.software.leanback");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Missing keys default to an empty seen string, false flags, and zero counts and times;
     * saveWhatsNewState writes the same seven keys.
     */
    public static StatusRecord loadWhatsNew(Context context) {
        SharedPreferences s = context.getSharedPreferences("whatsnew", Context.MODE_PRIVATE);
        StatusRecord state = new StatusRecord();
        state.version = s.getString("seen", "");
        state.running = s.getBoolean("running", false);
        state.count = s.getInt("next", 0);
        state.lastPosted = s.getLong("last", 0L);
        state.dismissals = s.getInt("dismissed", 0);
        state.stopped = s.getBoolean("stopped", false);
        state.notBefore = s.getLong("not_before", 0L);
        return state;
    }

    /**
     * Accepts 1 to 64 characters, each an ASCII letter, digit, '-', '_', '.' or ':'. For example
     * "abc-1:2" passes, while null, "", a string with a space, or 65 valid characters fail.
     */
    public static boolean isValidId(String value) {
        if (value == null || value.isEmpty() || value.length() > 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean allowed = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_' || ch == '.' || ch == ':';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true at the first action whose startActivity does not throw; if no settings screen
     * can be started, every exception is swallowed and the result is false. VpnActionTask passes
     * newTask true because it starts from the application context, which Android allows only with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static boolean openVpnSettings(Context context, boolean newTask) {
        for (String action : settingsActions) {
            try {
                Intent intent = new Intent(action);
                if (newTask) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
     * granted.
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether the notification was posted; checkReminders saves its counters only on true.
     */
    public static boolean showReminder(Context context, ReminderPrompt prompt) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null || !hasNotificationPermission(context)) {
            return false;
        }

        boolean expiring = prompt.kind.equals("m10");
        String body = prompt.body;
        // The plan-end prompt uses notification id 12 and the data prompt 11, so both can be shown
        // at once. Request codes 50+id and 60+id (62 and 72, or 61 and 71) keep the four
        // PendingIntents distinct, so FLAG_UPDATE_CURRENT never overwrites one prompt's intent
        // with the other's.
        int id = expiring ? 12 : 11;
        // The tap and the first action share this intent; its extras name the seller view, a
        // "_tap" event such as "m3_tap", and the id to cancel.
        PendingIntent content = PendingIntent.getActivity(
                context, 50 + id,
                MainActivity.openIntent(context)
                        .putExtra("view", "seller").putExtra("count", prompt.kind + "_tap").putExtra("cancel", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The second action sends LATER for the plan-end prompt and NOT_NOW for the data prompt,
        // labelled with prompt.action.
        PendingIntent dismiss = PendingIntent.getBroadcast(
                context, 60 + id,
                new Intent(context, Reminders$Receiver.class)
                        .setAction(expiring ? "app.albatross.vpn.reminders.LATER"
                                : "app.albatross.vpn.reminders.NOT_NOW"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // From API 26 notifications need a channel, so there the builder comes from
        // NotificationFactory.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationFactory.createRemindersBuilder(context)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat)
                .setColor(context.getColor(R.color.sapphire))
                .setContentTitle(prompt.title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(content)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Buy from a seller", content).build())
                .addAction(new Notification.Action.Builder(null, prompt.action, dismiss).build());
        // A SecurityException from notify counts as not shown instead of propagating.
        try {
            notifications.notify(id, builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Reads the no_reminders flag from filesDir/albatross/settings.json. A missing file, a file
     * over 1 MiB, unreadable content, invalid JSON or a missing key all give false, so reminders
     * stay on unless the flag is set.
     */
    public static boolean readNoReminders(Context context) {
        File file = new File(new File(context.getFilesDir(), "albatross"), "settings.json");
        if (!file.isFile() || file.length() > 1048576L) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            int size = (int) file.length();
            byte[] buffer = new byte[size];
            int offset = 0;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full.
            // If end of file comes early, only the bytes read so far are parsed.
            while (offset < size) {
                int read = input.read(buffer, offset, size - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return new JSONObject(new String(buffer, 0, offset, StandardCharsets.UTF_8))
                    .optBoolean("no_reminders");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background; the
     * keys match loadReminderState.
     */
    public static void saveReminderState(Context context, Counters reminders) {
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
                .edit()
                .putLong("data_shown", reminders.bytesIn)
                .putLong("end_shown", reminders.bytesOut)
                .putLong("end_later", reminders.timestamp)
                .apply();
    }

    public static void saveWhatsNewState(Context context, StatusRecord state) {
        context.getSharedPreferences("whatsnew", Context.MODE_PRIVATE)
                .edit()
                .putString("seen", state.version)
                .putBoolean("running", state.running)
                .putInt("next", state.count)
                .putLong("last", state.lastPosted)
                .putInt("dismissed", state.dismissals)
                .putBoolean("stopped", state.stopped)
                .putLong("not_before", state.notBefore)
                .apply();
    }

    /**
     * Keeps at most one alarm: every call builds the same PendingIntent (request code 0, POST
     * action, same receiver), so set replaces any earlier alarm and cancel removes it.
     */
    public static void scheduleWhatsNew(Context context) {
        StatusRecord state = AppUtils.loadWhatsNew(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent intent = PendingIntent.getBroadcast(
                context, 0,
                new Intent(context, WhatsNew$Receiver.class).setAction("app.albatross.vpn.whatsnew.POST"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // When a tip is active but notifications cannot be shown, the sequence is marked stopped,
        // not running, and saved before the next time is computed, so nextWhatsNewTime sees the
        // stopped state.
        boolean released = DeviceHelpers.activeTip(state) != null;
        if (released && !AppUtils.canNotify(context)) {
            state.stopped = true;
            state.running = false;
            AppUtils.saveWhatsNewState(context, state);
        }

        long when = DeviceHelpers.nextWhatsNewTime(state, System.currentTimeMillis(), TimeZone.getDefault());
        // A negative time means nothing to schedule. RTC alarms do not wake the device; a due
        // alarm is delivered when the device next wakes.
        if (when < 0L) {
            alarms.cancel(intent);
        } else {
            alarms.set(AlarmManager.RTC, when, intent);
        }
    }

    /**
     * Defaults of 0 mean no end date or quota has been marked shown and no deferral is pending.
     */
    public static Counters loadReminderState(Context context) {
        SharedPreferences s = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        Counters state = new Counters();
        state.bytesIn = s.getLong("data_shown", 0L);
        state.bytesOut = s.getLong("end_shown", 0L);
        state.timestamp = s.getLong("end_later", 0L);
        return state;
    }

    /**
     * Sets the dismissal count to 0, saves it, and cancels notification id 10.
     */
    public static void dismissWhatsNew(Activity activity) {
        StatusRecord state = AppUtils.loadWhatsNew(activity);
        state.dismissals = 0;
        AppUtils.saveWhatsNewState(activity, state);
        activity.getSystemService(NotificationManager.class).cancel(10);
    }
}
