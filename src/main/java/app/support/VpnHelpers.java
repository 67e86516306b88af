/*
 * Groups static helpers that share a few pieces of state. Launcher entries follow selectedTier: a
 * caller sets it, then applyTierComponents turns on the matching entry through setLauncherEnabled
 * and turns the others off. A pause is an "until" time in the "pause" preferences, read by
 * getPauseUntil and isPaused and removed by cancelPause. Network rules in the "rules" preferences
 * decide in watchNetworks whether network changes reach AutoConnect$Receiver. The view builders
 * create or append to vertical LinearLayouts, with createPage making the page and addCard nesting
 * a card, and every size passes through dp.
 */
package app.support;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.albatross.vpn.AutoConnect$Receiver;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.Pause$Receiver;
import app.albatross.vpn.R;
import app.albatross.vpn.ShortcutActivity;
import app.albatross.vpn.TunnelService;

import compat.Api28;
import core.AppContextProvider;
import executors.Executor2;
import fcm.FcmLock;
import fcmtasks.MessagingContinuation;
import tasks.DefaultExecutors;
import tasks.SuccessTaskListener;
import tasks.TaskImpl;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for pages, launcher icons, shortcuts, pausing and network rules.
 */
public abstract class VpnHelpers {
  /**
   * The alias names a launcher entry can take; the empty name stands for the main entry.
   */
  public static final String[] tiers = {"bronze", "silver", "gold", "vip"};
  /** Durations in minutes. */
  public static final int[] intervals = {5, 15, 60};
  public static String shortcutLocation = null;
  /**
   * ActionTask reads this under the VpnHelpers class lock; while it is true, a tier choice stays
   * in selectedTier without being applied.
   */
  public static boolean mainStarted = false;
  /**
   * Read once and cleared to null by applyTierComponents, so it must be set again before every
   * call.
   */
  public static String selectedTier;

  public static void setLauncherEnabled(PackageManager packageManager, String packageName, String alias, boolean enabled) {
    final boolean isMain = alias.isEmpty();
    int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    final ComponentName componentName;
    if (isMain) {
      componentName = new ComponentName(packageName, MainActivity.class.getName());
    } else {
      // The alias is capitalized into a class name, so "gold" names packageName + ".LauncherGold";
      // an empty alias never reaches here because isMain routes it to MainActivity.
      componentName = new ComponentName(packageName,
          packageName + ".Launcher" + Character.toUpperCase(alias.charAt(0)) + alias.substring(1));
    }
    // Only two cases write a state other than DEFAULT: disabling the main entry writes DISABLED,
    // and enabling an alias writes ENABLED.
    if (alias.isEmpty() != enabled) {
      // An enabled main entry and a disabled alias both keep the manifest default.
      state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
    try {
      // Writes only on a change, without killing the app.
      if (packageManager.getComponentEnabledSetting(componentName) != state) {
        packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
      }
    } catch (Exception e) { /* no such component */ }
  }

  public static HashSet<String> getTrustedNetworks(Context context) {
    final SharedPreferences ruleSettings = context.getSharedPreferences("rules", Context.MODE_PRIVATE);
    // Copied because the set that getStringSet returns must not be modified, so callers can change
    // the copy; an absent key gives an empty set.
    return new HashSet<>(ruleSettings.getStringSet("trusted", new HashSet<>()));
  }

  public static boolean isPaused(Context context) {
    // An expired pause counts as not paused, because getPauseUntil returns 0 once the stored time
    // has passed, even though the key stays stored.
    return getPauseUntil(context) > 0;
  }

  public static void addButton(LinearLayout linearLayout, String label, View.OnClickListener onClickListener) {
    final Context context = linearLayout.getContext();
    final Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(context.getColor(R.color.on_button));
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
    final GradientDrawable bg = new GradientDrawable();
    bg.setColor(context.getColor(R.color.button));
    // A 24 dp radius on the 48 dp minimum height gives fully round ends.
    bg.setCornerRadius(dp(context, 24));
    bg.setStroke(dp(context, 1), 0x66D4B475);
    button.setBackground(bg);
    button.setMinHeight(dp(context, 48));
    button.setOnClickListener(onClickListener);
    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = dp(context, 12.0F);
    linearLayout.addView(button, layoutParams);
  }

  public static LinearLayout addCard(LinearLayout linearLayout) {
    final Context context = linearLayout.getContext();
    final LinearLayout newBox = new LinearLayout(context);
    newBox.setOrientation(LinearLayout.VERTICAL);
    final GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(context.getColor(R.color.card));
    gradientDrawable.setCornerRadius(dp(context, 18));
    gradientDrawable.setStroke(dp(context, 1), context.getColor(R.color.hairline));
    newBox.setBackground(gradientDrawable);
    newBox.setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 6));
    linearLayout.addView(newBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The card, not the outer layout, is returned, so callers add their rows inside the card's
    // padding.
    return newBox;
  }

  /** Ends the pause and cancels its alarm. */
  public static void cancelPause(TunnelService service) {
    service.getSharedPreferences("pause", Context.MODE_PRIVATE).edit().remove("until").apply();
    // AlarmManager.cancel matches alarms by Intent.filterEquals, so the receiver class must be the
    // one the alarm was set with; the key is removed first, so isPaused turns false at once.
    final PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(service, Pause$Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    service.getSystemService(AlarmManager.class).cancel(pendingIntent);
  }

  public static String formatTime(long time, TimeZone timeZone) {
    final Calendar calendar = Calendar.getInstance(timeZone, Locale.US);
    calendar.setTimeInMillis(time);
    // Locale.US keeps the digits ASCII; for example 13:05 in timeZone gives "13:05", and midnight
    // gives "00:00".
    return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
  }

  /** The SSID of the currently connected wifi, or null if unavailable. */
  public static String getCurrentSsid(Context context) {
    try {
      final Context applicationContext = context.getApplicationContext();
      final WifiManager service = applicationContext.getSystemService(WifiManager.class);
      final WifiInfo connectionInfo = service == null ? null : service.getConnectionInfo();
      if (connectionInfo == null) return null;
      return DeviceHelpers.cleanSsid(connectionInfo.getSSID());
    } catch (Exception e) { return null; }
  }

  public static void addDivider(LinearLayout linearLayout) {
    final View view = new View(linearLayout.getContext());
    view.setBackgroundColor(linearLayout.getContext().getColor(R.color.hairline));
    final int dp = dp(linearLayout.getContext(), 1);
    // Half of 1 dp, but at least one pixel: density 3.0 gives 3 / 2 = 1 px, and density 1.0 gives
    // 0, which is raised to 1.
    linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp / 2)));
  }

  public static void addLinkButton(LinearLayout linearLayout, String label, View.OnClickListener onClickListener) {
    final Context context = linearLayout.getContext();
    // The borderless style drops the filled background, so the button looks like a link.
    final Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(context.getColor(R.color.link));
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setMinHeight(dp(context, 48));
    button.setOnClickListener(onClickListener);
    linearLayout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public static String formatMinutes(int minutes) {
    // Whole hours print as hours: 60 gives "1 h", 15 gives "15 min", 90 gives "90 min" because 90
    // % 60 is 30, and 0 gives "0 h".
    return minutes % 60 == 0 ? (minutes / 60) + " h" : minutes + " min";
  }

  /** The launch intent of this app, or MainActivity if there is none. */
  public static Intent getLaunchIntent(Context context) {
    final Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The package launch intent points at whichever launcher entry is enabled, which may be an
    // alias switched on by setLauncherEnabled.
    if (launchIntentForPackage != null) return launchIntentForPackage;
    return new Intent(context, MainActivity.class);
  }

  /** Posts a notification whose tap or action connects to the last location. */
  public static void showConnectNotification(Context context, String title, String text) {
    final Intent intent = new Intent(context, ShortcutActivity.class).setAction("app.albatross.vpn.sc.CONNECT_LAST").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The same PendingIntent serves the tap and the Connect action, so both start ShortcutActivity
    // with the CONNECT_LAST action.
    final PendingIntent pendingIntent = PendingIntent.getActivity(context, 30, intent, PendingIntent.FLAG_IMMUTABLE);
    // Channel-bound builders exist from API 26 on; older versions use the plain constructor.
    final Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationFactory.createStatusBuilder(context) : new Notification.Builder(context);
    try {
      // Id 5 is fixed, so a new call replaces the previous connect notification instead of adding
      // another.
      context.getSystemService(NotificationManager.class).notify(5,
          builder.setSmallIcon(R.drawable.ic_stat).setColor(context.getColor(R.color.sapphire))
              .setContentTitle(title).setContentText(text)
              .setContentIntent(pendingIntent).setAutoCancel(true)
              .addAction(new Notification.Action.Builder(null, "Connect", pendingIntent).build()).build());
    } catch (SecurityException e) { /* no notification permission */ }
  }

  public static SharedPreferences getRulesPrefs(Context context) {
    return context.getSharedPreferences("rules", Context.MODE_PRIVATE);
  }

  public static int dp(Context context, float dp) {
    // Rounded to whole pixels. For example, 24 dp at density 2.0 gives 48 px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
  }

  /** Human link rate from bytes per second: megabits with adaptive precision, tiny values in kb/s. */
  public static String formatSpeed(long bps) {
    // Bytes become bits by multiplying by 8. For example, 10000 B/s is 0.08 Mb/s, below 0.1, so it
    // prints "80 kb/s"; 500000 B/s prints "4.0 Mb/s", and 2000000 B/s prints "16 Mb/s". A negative
    // input is clamped to 0 and prints "0 kb/s".
    final double mbps = 8.0 * Math.max(bps, 0L) / 1e6;
    if (mbps < 0.1) return Math.round(8.0 * Math.max(bps, 0L) / 1e3) + " kb/s";
    String fmt = mbps < 10 ? "%.1f Mb/s" : "%.0f Mb/s";
    return String.format(Locale.US, fmt, mbps);
  }

  /** Shows a scrolling page with a title row and a subtitle; returns the container for its content. */
  public static LinearLayout createPage(Activity activity, final String title, String subtitle) {
    final ScrollView scrollView = new ScrollView(activity);
    scrollView.setBackgroundColor(activity.getColor(R.color.n_bg));
    // Fill viewport stretches the box to the screen height even when the content is shorter.
    scrollView.setFillViewport(true);
    final LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    final int dp = dp(activity, 20.0F);
    box.setPadding(dp, dp(activity, 16.0F), dp, dp(activity, 28.0F));
    scrollView.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    scrollView.setOnApplyWindowInsetsListener(new InsetsListener(1));
    final LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    final ImageView image = new ImageView(activity);
    image.setImageResource(R.drawable.ic_stat);
    image.setColorFilter(activity.getColor(R.color.gold));
    // The icon sits beside the title, so screen readers skip it and read only the title text.
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(image, new LinearLayout.LayoutParams(dp(activity, 28.0F), dp(activity, 28.0F)));
    final TextView textView = createText(activity, title, 24.0F, R.color.n_ink);
    textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    textView.setPadding(dp(activity, 10.0F), 0, 0, 0);
    if (Build.VERSION.SDK_INT >= 28) Api28.markHeading(textView);
    row.addView(textView);
    box.addView(row);
    final TextView textView2 = createText(activity, subtitle, 14.0F, R.color.muted);
    textView2.setPadding(0, dp(activity, 8.0F), 0, dp(activity, 4.0F));
    box.addView(textView2);
    // setContentView replaces whatever the activity showed before, so one call builds a whole
    // page.
    activity.setContentView(scrollView);
    activity.setTitle(title);
    // The returned box already holds the title row and subtitle; views added later go below them.
    return box;
  }

  public static void addHeader(LinearLayout linearLayout, String title) {
    final Context context = linearLayout.getContext();
    // Locale.US keeps upper-casing independent of the device language, so an "i" never turns into
    // a dotted capital I.
    final TextView header = createText(context, title.toUpperCase(Locale.US), 12.0F, R.color.head);
    header.setLetterSpacing(0.08F);
    header.setTypeface(Typeface.DEFAULT_BOLD);
    header.setPadding(dp(context, 4.0F), dp(context, 22.0F), 0, dp(context, 8.0F));
    if (Build.VERSION.SDK_INT >= 28) Api28.markHeading(header);
    linearLayout.addView(header);
  }

  /** Publishes a launcher shortcut that connects to the given location. */
  public static void updateShortcut(Context context, ServerInfo tunnelState) {
    ShortcutManager sm = context.getSystemService(ShortcutManager.class);
    if (sm == null) return;
    // city must not be null; an empty city falls back to the location text for the label, while
    // the extra always carries the location.
    String label = tunnelState.city.isEmpty() ? tunnelState.location : tunnelState.city;
    ShortcutInfo latest = ShortcutFactory.withRank(
        ShortcutFactory.countryShortcutBuilder(context).setShortLabel(label)
        .setLongLabel("Connect to ".concat(label))
        .setIcon(Icon.createWithResource(context, R.drawable.sc_location))
        .setIntent(new Intent(context, ShortcutActivity.class).setAction("app.albatross.vpn.sc.CONNECT")
            .putExtra("country", tunnelState.location)))
        .build();
    ShortcutFactory.publishShortcuts(sm, Collections.singletonList(latest));
  }

  public static long getPauseUntil(Context context) {
    final SharedPreferences pauseSettings = context.getSharedPreferences("pause", Context.MODE_PRIVATE);
    final long until = pauseSettings.getLong("until", 0);
    // A stored time in the past and an absent key both give 0; for example, until = now + 60000 is
    // returned as is for the next minute.
    return until > System.currentTimeMillis() ? until : 0;
  }

  public static void refreshFcmToken() {
    FcmLock lock = FirebaseMessaging.l;
    FirebaseMessaging messaging;
    synchronized (FirebaseMessaging.class) {
      messaging = FirebaseMessaging.getInstance(AppContextProvider.getDefault());
    }
    TaskImpl task = messaging.h;
    MessagingContinuation continuation = new MessagingContinuation(4);
    Executor2 executor = DefaultExecutors.executor;
    TaskImpl next = new TaskImpl();
    SuccessTaskListener listener = new SuccessTaskListener(executor, continuation, next);
    task.listeners.add(listener);
    task.flushIfComplete();
  }

  public static void addSwitch(LinearLayout linearLayout, String title, String subtitle, boolean checked, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
    final Context context = linearLayout.getContext();
    final Switch mySwitch = new Switch(context);
    // A null subtitle gives a one-line label.
    mySwitch.setText(subtitle != null ? title + "\n" + subtitle : title);
    mySwitch.setTextColor(context.getColor(R.color.n_ink));
    mySwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
    mySwitch.setChecked(checked);
    mySwitch.setMinHeight(dp(context, 56.0F));
    mySwitch.setPadding(0, dp(context, 10.0F), 0, dp(context, 10.0F));
    mySwitch.setOnCheckedChangeListener(onCheckedChangeListener);
    linearLayout.addView(mySwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public static void watchNetworks(Context context) {
    final ConnectivityManager service = context.getSystemService(ConnectivityManager.class);
    if (service != null) {
      final Intent intent = new Intent(context, AutoConnect$Receiver.class);
      // On API 31 and later a PendingIntent for network callbacks must be mutable, so the system
      // can add the network to it.
      final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      // Request code 0 and the same receiver intent make this PendingIntent equal to any earlier
      // one, so the unregister below removes the earlier callback.
      final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
      try {
        // Unregistering first leaves at most one callback after each call, and none when both
        // rules are off.
        service.unregisterNetworkCallback(pendingIntent);
      } catch (Exception e) { /* not registered */ }
      if (getRulesPrefs(context).getBoolean("wifi", false) || getRulesPrefs(context).getBoolean("mobile", false)) {
        // Internet access and not a VPN, so the tunnel's own network never matches.
        final NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        try {
          service.registerNetworkCallback(request, pendingIntent);
        } catch (Exception e) {
          Log.w("Skylark", "watching networks failed", e);
        }
      }
      return;
    }
  }

  public static TextView createText(Context context, String text, float size, int textColor) {
    final TextView textView = new TextView(context);
    textView.setText(text);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    textView.setTextColor(context.getColor(textColor));
    textView.setLineSpacing(0.0F, 1.15F);
    return textView;
  }

  /**
   * Not synchronized itself; ActionTask calls it while holding the VpnHelpers class lock that also
   * guards selectedTier.
   */
  public static void applyTierComponents(Context context) {
    String tier = selectedTier;
    selectedTier = null;
    PackageManager pm = context.getPackageManager();
    String pkg = context.getPackageName();
    // For tier "gold", LauncherGold becomes ENABLED, the bronze, silver and vip aliases return to
    // DEFAULT, and MainActivity becomes DISABLED. For tier "", the main entry keeps DEFAULT and
    // all four aliases return to DEFAULT.
    setLauncherEnabled(pm, pkg, tier, true);
    for (String t : tiers) {
      if (!t.equals(tier)) setLauncherEnabled(pm, pkg, t, false);
    }
    // The main entry is turned off only when an alias takes its place.
    if (!tier.isEmpty()) setLauncherEnabled(pm, pkg, "", false);
  }
}
