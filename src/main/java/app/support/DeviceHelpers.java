package app.support;

import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.RemoteViews;

import app.albatross.engine.mobile.Mobile;
import app.albatross.vpn.ConnectTile;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.R;
import app.albatross.vpn.ShortcutActivity;
import app.albatross.vpn.TunnelService;
import app.albatross.vpn.Widgets$Crown;
import app.albatross.vpn.Widgets$Status;
import compat.CompatApi;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Everything that reaches outside the app's own screens: widgets, the
 * quick-settings tile, shortcuts, the TV card and the what's-new tips, plus
 * the network report to the core.
 *
 * <p>Shared renderers ({@link #statusText}, {@link #subtitle}) take a
 * {@link ServerInfo} snapshot rather than reading the service.
 */
public abstract class DeviceHelpers {

    /**
     * Written only inside the synchronized onStateChanged; a snapshot whose toKey equals this is
     * ignored there.
     */
    public static String lastKey;   /* last snapshot handled (dedupes repeats) */
    /**
     * Updated after the haptic check, so only a change into 2 from another state vibrates, not
     * repeated connected snapshots.
     */
    public static int lastState;    /* 2 = connected — the change that may vibrate */

    /* ── VPN permission, in one place ───────────────────────────────────── */

    /** Returns the VPN consent intent, or null when consent is already
     *  given, and records which of the two it is. */
    public static Intent prepareVpn(Context ctx) {
        // VpnService.prepare returns null once the user has consented, so a null intent records
        // consent as given.
        Intent i = VpnService.prepare(ctx);
        setVpnAllowed(ctx, i == null);
        return i;
    }

    public static void setVpnAllowed(Context ctx, boolean allowed) {
        // togglePendingIntent reads this flag to choose between toggling the service and going
        // through ShortcutActivity.
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("vpn_allowed", allowed).apply();
    }

    /** Tells the core which kind of network is in use, with its carrier,
     *  Wi-Fi name, default gateways and DNS servers. */
    public static void reportNetwork(Context ctx, NetworkCapabilities caps, LinkProperties lp) {
        // Nothing is reported without both capabilities and link properties.
        if (caps == null || lp == null) return;
        try {
            String transport;
            // Wi-Fi is tested first, so a network that has several transports reports as Wi-Fi.
            boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            if (wifi) transport = "wifi";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "cellular";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = "ethernet";
            else transport = "other";

            /* The carrier, on cellular only; the SIM's operator when the
             * network reports none. */
            String carrier = "";
            if (transport.equals("cellular")) {
                TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
                if (tm != null) {
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        // On API 24 and later the manager is narrowed to the default data
                        // subscription, but only when there is one.
                        int sub = CompatApi.defaultDataSubscriptionId();
                        if (sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) tm = CompatApi.forSubscription(tm, sub);
                    }
                    carrier = tm.getNetworkOperator();
                    // An empty network operator falls back to the SIM operator; a null from either
                    // ends as "".
                    if (carrier == null || carrier.isEmpty()) carrier = tm.getSimOperator();
                    if (carrier == null) carrier = "";
                }
            }

            /* Default-route gateways, comma separated. */
            String ssid = transport.equals("wifi") ? VpnHelpers.getCurrentSsid(ctx) : null;
            StringBuilder gw = new StringBuilder();
            for (RouteInfo r : lp.getRoutes()) {
                InetAddress gateway = r.getGateway();
                if (!r.isDefaultRoute() || gateway == null || gateway.isAnyLocalAddress()) continue;
                if (gw.length() > 0) gw.append(',');
                gw.append(gateway.getHostAddress());
            }
            /* DNS servers, comma separated. */
            StringBuilder dns = new StringBuilder();
            for (InetAddress a : lp.getDnsServers()) {
                if (a == null) continue;
                if (dns.length() > 0) dns.append(',');
                dns.append(a.getHostAddress());
            }
            Mobile.setNetwork(transport, carrier, ssid != null ? ssid : "", gw.toString(), dns.toString());
        } catch (RuntimeException re) { /* best effort only */ }
    }

    /* ── Status text ────────────────────────────────────────────────────── */

    public static String statusText(ServerInfo info) {
        // Country code comes before the upper-cased location: "DE" and "Berlin" give "DE BERLIN",
        // only "Berlin" gives "BERLIN", and neither gives "On".
        int state = info.state;
        String cc = info.countryCode;
        switch (state) {
            case 1: return "Connecting";
            case 2:
                String loc = info.location.toUpperCase(Locale.ROOT);
                if (cc.isEmpty()) return loc.isEmpty() ? "On" : loc;
                return loc.isEmpty() ? cc : (cc + " " + loc);
            case 3:
                return "Paused";
            default: return "Off";
        }
    }

    /* ── What's-new tips ────────────────────────────────────────────────── */

    public static void setTenAm(Calendar c) {
        // Resets every field below the hour so the result is exactly 10:00:00.000 in the
        // calendar's zone.
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** The single pending tip to show, or {@code null}. */
    public static PushQueue activeTip(StatusRecord s) {
        // A tip is pending only when running and not stopped, and count still indexes tips; once
        // count reaches tips.length, none are left.
        if (!s.running || s.stopped || s.count >= tips.length) return null;
        return tips[s.count];
    }

    /**
     * When the pending tip may next be shown, or -1 when there is none:
     * not before {@code notBefore}, not within 23 hours of the last post
     * nor on its day, and only between 10:00 and 20:00.
     */
    public static long nextWhatsNewTime(StatusRecord s, long now, TimeZone tz) {
        if (activeTip(s) == null) return -1;
        // Never earlier than now, nor earlier than the armed delay in notBefore.
        long next = Math.max(now, s.notBefore);
        /* Never inside 23 hours of the last post. */
        if (s.lastPosted > 0) next = Math.max(next, s.lastPosted + 82800000L);
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(next);
        /* Never on the day of the last post: move to the next morning. */
        if (s.lastPosted > 0) {
            // The same-day test compares calendar days in tz; after the 23-hour shift it can only
            // hit for a start before 01:00, e.g. 00:30 gives 23:30 the same day, moved to 10:00
            // the next day.
            Calendar cs = Calendar.getInstance(tz), cn = Calendar.getInstance(tz);
            cs.setTimeInMillis(s.lastPosted);
            cn.setTimeInMillis(next);
            if (cs.get(Calendar.YEAR) == cn.get(Calendar.YEAR)
                    && cs.get(Calendar.DAY_OF_YEAR) == cn.get(Calendar.DAY_OF_YEAR)) {
                c.add(Calendar.DAY_OF_YEAR, 1);
                setTenAm(c);
            }
        }
        /* Quiet hours: none before 10:00, none after 20:00 — else next morning. */
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // A time before 10:00 moves to 10:00 that day; one at or after 20:00 moves to 10:00 the
        // next day. A start at 23:30 gives 22:30 the next day, then 10:00 the day after.
        if (hour < 10) setTenAm(c);
        else if (hour >= 20) { c.add(Calendar.DAY_OF_YEAR, 1); setTenAm(c); }
        return c.getTimeInMillis();
    }

    /**
     * Records a new app version and arms the what's-new tips when the
     * install moves to 1.3.9 or later from an earlier version (or from
     * none). The first tip then waits a day after {@code startTime}, or ten
     * minutes after {@code now}.
     */
    public static void updateWhatsNew(StatusRecord s, String ver, boolean firstToday,
            long startTime, long now) {
        // Same version again: nothing changes, and the tips are not re-armed.
        if (ver.equals(s.version)) return;
        String old = s.version;
        // The new name is stored before the early returns below, so the next call compares against
        // it even when no tips are armed.
        s.version = ver;
        // Stopped tips, or tips already under way, are left alone.
        if (s.stopped || (s.running && s.count > 0)) return;
        int[] cur = parseVersion(ver);
        int[] min = parseVersion("1.3.9");
        int cmp = 0;
        // First differing part decides: "1.4" gives [1,4,0] against [1,3,9] and compares higher;
        // "1.3.10" is higher through 10 against 9.
        for (int i = 0; i < 3; i++) {
            if (cur[i] != min[i]) {
                cmp = Integer.compare(cur[i], min[i]);
                break;
            }
        }
        if (cmp < 0) return;
        // An empty previous name counts as a fresh install and arms the tips; an old version at or
        // above 1.3.9 means they were armed before.
        if (!old.isEmpty()) {
            int[] prev = parseVersion(old);
            int[] prevMin = parseVersion("1.3.9");
            int prevCmp = 0;
            for (int i = 0; i < 3; i++) {
                if (prev[i] != prevMin[i]) {
                    prevCmp = Integer.compare(prev[i], prevMin[i]);
                    break;
                }
            }
            if (prevCmp >= 0) return;
        }
        s.running = true;
        s.count = 0;
        long base = firstToday ? startTime : now;
        // 86400000 ms is one day after startTime, 600000 ms is ten minutes after now; notBefore
        // only ever moves later.
        s.notBefore = Math.max(s.notBefore, base + (firstToday ? 86400000L : 600000L));
    }

    /**
     * Order matters: StatusRecord.count indexes this array, so inserting an entry shifts which
     * tip a stored count points to.
     */
    public static final PushQueue[] tips = {
        new PushQueue("widget", "The Albatross widget got tidier",
            "The large widget fits two rows, and it shows the true state after your phone has closed the app. Add it to your home screen.",
            "Add widget", "pin_widget"),
        new PushQueue("shortcuts", "Quick actions on the icon",
            "Hold the Albatross icon to connect, disconnect, choose a location or test the speed. They now work with your plan's badge on the icon too.",
            "Show me", "guide_shortcuts"),
    };

    /** The first three numbers in a version string; missing ones stay 0. */
    public static int[] parseVersion(String ver) {
        int[] parts = new int[3];
        int n = 0;
        // Splitting on non-digit runs yields a leading "" for strings like "v1.3.9", which is
        // skipped; "v1.3.9-beta2" gives [1,3,9] and ignores the fourth number.
        for (String p : ver.split("[^0-9]+")) {
            if (p.isEmpty()) continue;
            if (n >= 3) return parts;
            int next = n + 1;
            try {
                parts[n] = Integer.parseInt(p);
                n = next;
            } catch (NumberFormatException e) {
                n += 2;
            }
        }
        return parts;
    }

    /**
     * Asks the system to add the quick-settings tile. Below Android 13, or
     * when the request cannot be made, {@code fallback} runs right away.
     */
    public static void requestTile(Context ctx, Runnable fallback, Runnable answered) {
        // Below Android 13 there is no system prompt to add a tile, so the caller's fallback
        // runs.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            fallback.run();
            return;
        }
        try {
            StatusBarManager sbm = ctx.getSystemService(StatusBarManager.class);
            if (sbm == null) { fallback.run(); return; }

            // The outcome is delivered on the main executor through ResultDispatcher, which holds
            // both callbacks; answered is only reached through it.
            sbm.requestAddTileService(new ComponentName(ctx, ConnectTile.class),
                ctx.getString(R.string.app_name),
                Icon.createWithResource(ctx, R.drawable.ic_stat),
                ctx.getMainExecutor(), new ResultDispatcher(fallback, answered));
        } catch (Exception e) {
            // A failed request is handled like an older Android, not as a refusal.
            fallback.run();
        }
    }

    /** The line under the state; {@code wide} picks the longer text while
     *  connecting. */
    public static String subtitle(ServerInfo info, boolean wide) {
        int state = info.state;
        String loc = info.location, city = info.city;
        switch (state) {
            case 2:
                if (!city.isEmpty()) return city;
                return loc.isEmpty() ? "Protected" : loc.toUpperCase(Locale.ROOT);
            case 1:
                // wide is set only for the tall status layout.
                return wide ? "Finding the fastest server" : "Finding a server";
            case 3:
                return "Back at ".concat(VpnHelpers.formatTime(
                    info.pausedUntil, TimeZone.getDefault()));
            default: return "Tap to connect";
        }
    }

    public static PendingIntent togglePendingIntent(Context ctx) {
        // vpn_allowed is the flag set by prepareVpn and setVpnAllowed; it is false until recorded.
        if (!ctx.getSharedPreferences("app",Context.MODE_PRIVATE).getBoolean("vpn_allowed",false)) {
            /* No VPN consent yet: go through ShortcutActivity with the
             * connect-last action instead of toggling the service. */
            return PendingIntent.getActivity(ctx, 40,
                new Intent(ctx, ShortcutActivity.class)
                    .setAction("app.albatross.vpn.sc.CONNECT_LAST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return TunnelService.serviceIntent(ctx, 41,
            new Intent("app.albatross.vpn.TOGGLE"));
    }

    /**
     * synchronized because lastKey, lastState and VpnHelpers.shortcutLocation are shared across
     * callers.
     */
    public static synchronized void onStateChanged(TunnelService svc, ServerInfo info) {
        String key = info.toKey();
        // Snapshots with an equal key refresh nothing, so fields left out of toKey never trigger
        // an update by themselves.
        if (key.equals(lastKey)) return;
        lastKey = key;
        Context ctx = svc.getApplicationContext();

        /* Ask the quick-settings tile to refresh. */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Failures are ignored; the tile refresh is best effort.
            try { CompatApi.requestListeningState(ctx, new ComponentName(ctx, ConnectTile.class)); }
            catch (Exception ignored) {}
        }

        updateWidgets(ctx, info);

        /* The dynamic shortcuts follow the connected location, once per
         * new location. */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            String location = info.location;
            if (info.state == 2 && !location.isEmpty()
                    && !location.equals(VpnHelpers.shortcutLocation)) {
                // Stored before the update runs, so a failed shortcut update is not retried for
                // the same location.
                VpnHelpers.shortcutLocation = location;
                try { VpnHelpers.updateShortcut(ctx, info); } catch (Exception ignored) {}
            }
        }

        /* The TV card, on television devices only. */
        if (AppUtils.isTelevision(ctx) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try { updateTvChannel(ctx, info); } catch (Exception e) {
                android.util.Log.w("Albatross", "the TV card could not be updated", e);
            }
        }

        // Haptics need a visible activity that has a web view; CONFIRM exists from API 30,
        // VIRTUAL_KEY before that.
        MainActivity activity = MainActivity.currentActivity.get();
        if (activity != null && info.state == 2
                && lastState != 2 && activity.webView != null)
            activity.webView.performHapticFeedback(android.os.Build.VERSION.SDK_INT >= 30
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
        lastState = info.state;
    }

    public static void updateWidgets(Context ctx, ServerInfo info) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        if (mgr == null) return;
        try {
            int[] crown = mgr.getAppWidgetIds(new ComponentName(ctx, Widgets$Crown.class));
            // Every crown placement shares one layout, so they are updated in a single call.
            if (crown.length > 0)
                mgr.updateAppWidget(crown, buildCrownViews(ctx, info));

            /* Each placement gets the layout for its own size. */
            for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, Widgets$Status.class))) {
                // Size is read per placement, since each can be resized on its own.
                int size = statusWidgetSize(ctx, mgr, id);
                mgr.updateAppWidget(id, buildStatusViews(ctx, info, size));
            }
        } catch (RuntimeException re) { /* best effort only */ }
    }

    /** Asks the launcher to pin the status widget; false when it cannot. */
    public static boolean requestPinWidget(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                AppWidgetManager mgr = ctx.getSystemService(AppWidgetManager.class);
                if (mgr != null && mgr.isRequestPinAppWidgetSupported()
                        && NotificationFactory.requestPinWidget(mgr, new ComponentName(ctx, Widgets$Status.class))) {
                    return true;
                }
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** Halo when connected, spinner while connecting, the bezel dimmed
     *  when inactive. */
    public static void applyStateIcons(RemoteViews v, ServerInfo info) {
        v.setViewVisibility(R.id.w_halo, info.state == 2 ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_spin, info.state == 1 ? View.VISIBLE : View.GONE);
        // Inactive covers off and paused; 170 of 255 alpha dims the bezel to about two thirds.
        v.setInt(R.id.w_bezel, "setImageAlpha", info.isActive() ? 255 : 170);
    }

    /** The Wi-Fi name without quotes, or null when it is empty or one of
     *  the placeholders the platform reports. */
    public static String cleanSsid(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // Quotes are stripped only when they surround the whole name and at least two characters
        // remain.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        // These placeholder values are treated as no name, as is an empty name.
        if (s.isEmpty() || s.equals("<unknown ssid>") || s.equals("0x")) return null;
        return s;
    }

    /** The crown widget: bezel, halo, state. */
    public static RemoteViews buildCrownViews(Context ctx, ServerInfo info) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_crown);
        applyStateIcons(v, info);
        v.setTextViewText(R.id.w_state, statusText(info));
        v.setContentDescription(R.id.w_root,
                ctx.getString(R.string.app_name) + ", " + info.label() + ". "
                        + ctx.getString(info.isActive() || info.state == 3 ? R.string.w_disconnect : R.string.w_connect));
        v.setOnClickPendingIntent(R.id.w_root, togglePendingIntent(ctx));
        return v;
    }

    /** The status widget's size class: 0 narrow, 1 normal, 2 wide, 3 tall. */
    public static int statusWidgetSize(Context ctx, AppWidgetManager mgr, int id) {
        BaseBundle opts = mgr.getAppWidgetOptions(id);
        // Missing options give the normal size class.
        if (opts == null) return 1;
        boolean landscape = ctx.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int width = opts.getInt("appWidgetMinWidth", 0);
        int maxWidth = opts.getInt("appWidgetMaxWidth", 0);
        int minHeight = opts.getInt("appWidgetMinHeight", 0);
        int maxHeight = opts.getInt("appWidgetMaxHeight", 0);
        // Landscape uses max width and min height; portrait uses min width and max height.
        if (landscape && maxWidth > 0) width = maxWidth;
        int height = landscape && minHeight > 0 ? minHeight : maxHeight;
        // An unknown width of 0 becomes 250, which falls in the normal class.
        if (width <= 0) width = 250;
        // The checks run in order, so narrow wins over tall: width 180 and height 200 give 0;
        // width 340 and height 100 give 2.
        if (width < 200) return 0;
        if (height >= 150) return 3;
        if (width >= 320) return 2;
        return 1;
    }

    /** The status widget for the given size class. */
    public static RemoteViews buildStatusViews(Context ctx, ServerInfo info, int size) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(),
                size == 3 ? R.layout.widget_status_tall : R.layout.widget_status);
        int state = info.state;
        String cc = info.countryCode;
        boolean connected = state == 2;
        boolean off = state == 0;
        boolean narrow = size == 0;
        v.setInt(R.id.w_root, "setBackgroundResource", connected ? R.drawable.widget_bg_on : R.drawable.widget_bg_off);
        applyStateIcons(v, info);
        // Paused shows the disconnect action, matching the crown widget.
        String action = ctx.getString(!info.isActive() && state != 3 ? R.string.w_connect : R.string.w_disconnect);
        v.setContentDescription(R.id.w_button, action);
        v.setOnClickPendingIntent(R.id.w_button, togglePendingIntent(ctx));
        String stateText = state == 1 ? "Connecting" : state == 2 ? "Connected" : state == 3 ? "Paused" : "Not connected";
        v.setContentDescription(R.id.w_info,
                ctx.getString(R.string.app_name) + ", " + stateText
                        + (connected ? ", " + subtitle(info, false) : "")
                        + (off ? ". " + action : ""));
        // Tapping the info area toggles only when off; otherwise it opens the app.
        v.setOnClickPendingIntent(R.id.w_info, off ? togglePendingIntent(ctx)
                : PendingIntent.getActivity(ctx, 42, VpnHelpers.getLaunchIntent(ctx), PendingIntent.FLAG_IMMUTABLE));
        // The narrow layout returns before the dot, timer, flag and side panel are set.
        if (narrow) {
            int pad = Math.round(ctx.getResources().getDisplayMetrics().density * 6.0F);
            v.setViewPadding(R.id.w_root, pad, 0, pad, 0);
            v.setViewVisibility(R.id.w_state_row, View.GONE);
            v.setViewVisibility(R.id.w_flag, View.GONE);
            v.setTextViewText(R.id.w_title, off ? action : statusText(info));
            v.setTextViewTextSize(R.id.w_title, TypedValue.COMPLEX_UNIT_SP, 14.0F);
            v.setViewVisibility(R.id.w_side, View.GONE);
            return v;
        }
        v.setInt(R.id.w_dot, "setColorFilter",
                ctx.getColor(connected ? R.color.w_on : off ? R.color.w_idle : R.color.w_busy));
        v.setTextViewText(R.id.w_state, stateText);
        if (connected) {
            // Chronometer base on the elapsed-realtime clock: connected 90 s ago reads 1:30. The
            // clamp keeps a connectedAt in the future from starting ahead of now.
            long base = SystemClock.elapsedRealtime() - Math.max(0L, System.currentTimeMillis() - info.connectedAt);
            v.setChronometer(R.id.w_time, base, "\u00b7  %s", true);
            v.setViewVisibility(R.id.w_time, View.VISIBLE);
        } else {
            // The timer is stopped as well as hidden, so it does not keep ticking when not
            // connected.
            v.setChronometer(R.id.w_time, SystemClock.elapsedRealtime(), null, false);
            v.setViewVisibility(R.id.w_time, View.GONE);
        }
        boolean showFlag = connected && !cc.isEmpty();
        v.setTextViewText(R.id.w_flag, showFlag ? cc : "");
        v.setViewVisibility(R.id.w_flag, showFlag ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.w_title, subtitle(info, size == 3));
        // Size 1 stops before the side panel: the data figure and call-to-action button appear
        // only for the wide and tall classes.
        if (size == 1) {
            v.setViewVisibility(R.id.w_side, View.GONE);
            return v;
        }
        long left = info.bytesLeft;
        String leftText;
        // Negative means unknown, which hides the label.
        if (left < 0L) {
            leftText = "";
        } else {
            String amount;
            // Binary units: 12 GiB reads "12 GB", 1.5 GiB reads "1.5 GB", 500 MiB reads "500 MB",
            // anything under 1 MiB is shown in KB.
            if (left >= 1073741824L) {
                amount = String.format(Locale.US, left >= 10737418240L ? "%.0f GB" : "%.1f GB",
                        left / 1.073741824E09);
            } else if (left >= 1048576L) {
                amount = String.format(Locale.US, "%.0f MB", left / 1.048576E06);
            } else {
                amount = Math.round(left / 1024.0) + " KB";
            }
            leftText = amount + " left";
        }
        v.setTextViewText(R.id.w_left, leftText);
        v.setViewVisibility(R.id.w_left, !leftText.isEmpty() ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_side, View.VISIBLE);
        v.setTextViewText(R.id.w_cta, action);
        v.setInt(R.id.w_cta, "setBackgroundResource",
                !info.isActive() && state != 3 ? R.drawable.w_pill_go : R.drawable.w_pill_stop);
        v.setContentDescription(R.id.w_cta, action);
        v.setOnClickPendingIntent(R.id.w_cta, togglePendingIntent(ctx));
        return v;
    }

    /* ── TV ─────────────────────────────────────────────────────────────── */

    /** Creates the preview channel once and keeps its single card in step
     *  with the state. */
    public static void updateTvChannel(Context ctx, ServerInfo info) {
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("tv",
            Context.MODE_PRIVATE);
        // -1 means no channel was created yet.
        long channel = prefs.getLong("channel", -1);

        if (channel < 0) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.media.tv.TvContract.Channels.COLUMN_TYPE,
                android.media.tv.TvContract.Channels.TYPE_PREVIEW);
            v.put(android.media.tv.TvContract.Channels.COLUMN_DISPLAY_NAME,
                ctx.getString(R.string.app_name));
            v.put(android.media.tv.TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                VpnHelpers.getLaunchIntent(ctx).toUri(android.content.Intent.URI_INTENT_SCHEME));
            android.net.Uri uri = ctx.getContentResolver().insert(
                android.media.tv.TvContract.Channels.CONTENT_URI, v);
            // When the insert fails, nothing is stored and the next call tries again.
            if (uri == null) return;

            channel = android.content.ContentUris.parseId(uri);
            // Stored before the logo and browsable request, so a failure there does not create a
            // second channel.
            prefs.edit().putLong("channel", channel).apply();

            /* Channel logo: the app icon at 160 px. */
            android.graphics.drawable.Drawable d = ctx.getDrawable(
                R.mipmap.ic_launcher);
            if (d != null) {
                android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                    160, 160, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
                d.setBounds(0, 0, 160, 160);
                d.draw(canvas);
                try (java.io.OutputStream out = ctx.getContentResolver()
                    .openOutputStream(android.media.tv.TvContract.buildChannelLogoUri(channel))) {
                    if (out != null) bmp.compress(
                        android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception ignored) { }
            }
            /* Ask the launcher to show the channel. */
            android.media.tv.TvContract.requestChannelBrowsable(ctx, channel);
        }

        /* The card: opens the app, or connects to the last location when inactive */
        String title;
        android.content.Intent target;
        if (info.isActive()) {
            target = VpnHelpers.getLaunchIntent(ctx);
        } else {
            target = VpnHelpers.getLaunchIntent(ctx).putExtra("connect", true)
                .putExtra("key", MainActivity.getCardKey(ctx));
        }
        if (info.state == 2) {
            title = "Connected: " + info.label();
        } else if (info.state == 1) {
            title = "Connecting…";
        } else {
            title = "Connect Albatross";
        }

        android.content.ContentValues card = new android.content.ContentValues();
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel);
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_TYPE,
            android.media.tv.TvContract.PreviewPrograms.TYPE_CHANNEL);
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_TITLE, title);
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            info.state == 2
                ? "Open Albatross to change the location or disconnect."
                : "Connect to your last location with one click.");
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            android.media.tv.TvContract.PreviewPrograms.ASPECT_RATIO_16_9);
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI,
            android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + ctx.getPackageName() + "/" + R.drawable.tv_banner);
        card.put(android.media.tv.TvContract.PreviewPrograms.COLUMN_INTENT_URI,
            target.toUri(android.content.Intent.URI_INTENT_SCHEME));

        /* Update the existing card; insert a new one when there is none. */
        long id = prefs.getLong("program", -1);
        // An update touching no rows means the stored card is gone; a new one is inserted and its
        // id replaces the old one.
        if (id >= 0 && ctx.getContentResolver().update(
                android.media.tv.TvContract.buildPreviewProgramUri(id), card, null, null) > 0) return;
        android.net.Uri inserted = ctx.getContentResolver().insert(
            android.media.tv.TvContract.PreviewPrograms.CONTENT_URI, card);
        if (inserted != null)
            prefs.edit().putLong("program", android.content.ContentUris.parseId(inserted)).apply();
    }
}
