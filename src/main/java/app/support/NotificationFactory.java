package app.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.StrictMode;

import app.albatross.vpn.TesterService;
import app.albatross.vpn.TunnelService;

/**
 * Wraps platform calls that exist from API 26 on: channel-bound notification builders,
 * notification channels, foreground service starts and pin requests. Callers reach them behind an
 * API-level check, as showConnectNotification does. Each builder is tied to a fixed channel id. On
 * API 26 and later a notification posted to a channel that was never registered with
 * NotificationManager is not shown, so a channel with that id must be created and registered
 * first.
 */
public abstract class NotificationFactory {
  public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
    // Returns null until a channel with this id has been created.
    return manager.getNotificationChannel("com.google.android.gms.availability");
  }

  public static NotificationChannel createFallbackChannel(String name) {
    return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static Notification.Builder createWhatsNewBuilder(Context context) {
    return new Notification.Builder(context, "whatsnew");
  }

  public static NotificationChannel createAvailabilityChannel(String name) {
    // High importance, so this channel may show heads-up notifications.
    return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
  }

  public static Notification.Builder createStatusBuilder(Context context) {
    return new Notification.Builder(context, "status");
  }

  public static Notification.Builder createTesterStatusBuilder(TesterService testerService) {
    return new Notification.Builder(testerService, "status");
  }

  public static Notification.Builder createTunnelStatusBuilder(TunnelService tunnelService) {
    return new Notification.Builder(tunnelService, "status");
  }

  public static NotificationChannel getWhatsNewChannel(NotificationManager manager) {
    return manager.getNotificationChannel("whatsnew");
  }

  public static NotificationChannel createRemindersChannel(String name) {
    return new NotificationChannel("reminders", name, NotificationManager.IMPORTANCE_DEFAULT);
  }

  public static PendingIntent getForegroundServiceIntent(Context context, int requestCode, Intent intent) {
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code and intent, and FLAG_IMMUTABLE keeps the sender from changing them.
    return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void enableBadge(NotificationChannel channel) {
    channel.setShowBadge(true);
  }

  public static void startForegroundService(Context context, Intent intent) {
    // On API 26 and later the started service must call startForeground within a few seconds, or
    // the system stops it with an error.
    context.startForegroundService(intent);
  }

  public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
    builder.detectUnbufferedIo();
  }

  public static boolean requestPinWidget(AppWidgetManager manager, ComponentName componentName) {
    // Returns false when the launcher does not support pinning; null extras and a null callback
    // mean no result is reported back.
    return manager.requestPinAppWidget(componentName, null, null);
  }

  public static boolean requestPinShortcut(ShortcutManager manager, ShortcutInfo shortcutInfo) {
    // With a null callback the app is not told when the user confirms the pin.
    return manager.requestPinShortcut(shortcutInfo, null);
  }

  public static Notification.Builder createRemindersBuilder(Context context) {
    return new Notification.Builder(context, "reminders");
  }

  public static NotificationChannel getFallbackChannel(NotificationManager manager) {
    return manager.getNotificationChannel("fcm_fallback_notification_channel");
  }

  public static NotificationChannel createWhatsNewChannel(String name) {
    // Low importance, so notifications on this channel make no sound.
    return new NotificationChannel("whatsnew", name, NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder createUpdatesBuilder(Context context) {
    return new Notification.Builder(context, "updates");
  }
}
