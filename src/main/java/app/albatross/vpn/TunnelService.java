/*
 * Runs the VPN tunnel as an Android VpnService, driven by the action strings that onStartCommand
 * receives: connect, disconnect, toggle, pause, switch, rebuild and stop, plus system and bare
 * starts. createBuilder and configureBuilder define the interface, Mobile.startTun hands its
 * descriptor to the core, and stopTunnel undoes both. rebuildTunnel swaps in a new interface
 * before closing the old one. publishState stores each state in the static currentState, tells
 * DeviceHelpers, and redraws the foreground notification that buildNotification makes. Widgets
 * read the static fields through currentStateOf without binding, and a pause is kept in VpnHelpers
 * and the "pause" preferences, so a paused service can keep a notification with no tunnel open.
 */
package app.albatross.vpn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import app.albatross.engine.mobile.Mobile;

import compat.NotificationDelegateHelper;

import app.support.ConnectOrNotifyTask;
import app.support.MobileAction;
import app.support.MockLocations;
import app.support.NotificationFactory;
import app.support.PackageClassifier;
import app.support.PushQueue;
import app.support.RouteCompat;
import app.support.SplitConfig;
import app.support.TunnelServiceTask;
import app.support.ServerInfo;
import app.support.TunnelStatusTask;
import app.support.VpnHelpers;
import app.support.AppUtils;
import app.support.DeviceHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

// Owns the VpnService tunnel and the status notification.
public final class TunnelService extends VpnService {

    /**
     * The live tun interface, or null when there is none; most onStartCommand branches test it,
     * stopTunnel closes and nulls it, and rebuildTunnel replaces it only after the core accepted
     * the new descriptor.
     */
    public ParcelFileDescriptor tunnelFd;
    /**
     * Set by showForeground and cleared by tearDown, so ensureForeground starts foreground only
     * once per run instead of rebuilding the notification on every action.
     */
    public boolean foregroundActive;
    public String lastNotifiedKey; // the state key the notification last showed
    /**
     * Runs statusTicker on the main thread; showForeground removes any pending tick before
     * posting, so at most one post from there is queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted one second after each showForeground and removed in tearDown.
     */
    public final TunnelStatusTask statusTicker = new TunnelStatusTask(0, this);
    public int counter;
    public boolean connecting;
    /**
     * Volatile because widgets and worker threads read it outside the main thread; tearDown resets
     * it to EMPTY.
     */
    public static volatile ServerInfo currentState = ServerInfo.EMPTY; // the state last published
    /**
     * startSafely uses it to pick the start call, and currentStateOf reports EMPTY while it is
     * false.
     */
    public static volatile boolean serviceCreated; // onCreate has run & onDestroy hasn't since
    /**
     * Written by createBuilder each time an interface is built, and read by buildNotification to
     * pick the connected note.
     */
    public static volatile int connectionMode; // 0 all apps, 1 all but local apps, 2 all but chosen apps, 3 only chosen apps

    // start the service; before it exists, Android 8+ needs a foreground start
    public static boolean startSafely(Context context, Intent intent) {
        // setClass points the caller's intent at this service whatever component it named before.
        intent.setClass(context, TunnelService.class);
        try {
            // On API 26 and up, a plain startService from the background can be refused before the
            // service exists, so the first start goes through the foreground path; that path
            // expects a startForeground call soon, which the action branches make through
            // ensureForeground or showForeground.
            if (Build.VERSION.SDK_INT >= 26 && !serviceCreated) {
                NotificationFactory.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (IllegalStateException | SecurityException maybeBackground) {
            // if the service is already alive, try a foreground start instead
            boolean alreadyRunning = serviceCreated && Build.VERSION.SDK_INT >= 26;
            // Only reached on API 26 and up with the service alive, where the first try was a
            // plain startService that the system refused, so a foreground start is tried once
            // more.
            if (alreadyRunning) {
                try {
                    NotificationFactory.startForegroundService(context, intent);
                    return true;
                } catch (IllegalStateException | SecurityException stillNo) {
                    // fall through to the log
                }
            }
            // A false result tells the caller the intent was not delivered; the first exception is
            // the one logged.
            Log.w("Albatross", "the service may not start now", maybeBackground);
            return false;
        }
    }

    // what the tunnel is doing right now - the widgets show this
    public static ServerInfo currentStateOf(Context context) {
        // A stored pause wins over everything, even with no service: a deadline T > 0 yields
        // paused(T).
        long until = VpnHelpers.getPauseUntil(context);
        if (until > 0) {
            return ServerInfo.paused(until);
        }
        // Once onDestroy has cleared serviceCreated, a leftover currentState is not reported.
        return serviceCreated ? currentState : ServerInfo.EMPTY;
    }

    // a PendingIntent that delivers the given action to this service
    public static PendingIntent serviceIntent(Context context, int requestCode, Intent intent) {
        intent.setClass(context, TunnelService.class);
        // Request codes keep the actions apart (DISCONNECT 1, PAUSE 3, CONNECT 6), and
        // FLAG_UPDATE_CURRENT makes a repeat call with the same code replace the stored extras,
        // such as the pause minutes.
        if (Build.VERSION.SDK_INT >= 26) {
            return NotificationFactory.getForegroundServiceIntent(context, requestCode, intent);
        }
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends STOP with a plain start; if the system refuses it, the IllegalStateException is
     * swallowed and the caller gets no signal.
     */
    public static void requestStop(Context context) {
        try {
            context.startService(new Intent(context, TunnelService.class).setAction("app.albatross.vpn.STOP"));
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onStartCommand, so startSafely switches to plain starts from here on.
        serviceCreated = true;
    }

    @Override
    public void onDestroy() {
        // tearDown runs while serviceCreated is still true; the flag is cleared after it, so the
        // widget update on the next line reports EMPTY or paused.
        tearDown();
        serviceCreated = false;
        DeviceHelpers.onStateChanged(this, currentStateOf(this)); // the service is gone - widgets stop saying connecting / connected
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The pause is cancelled first so the widget update inside tearDown does not report a
        // paused state, then MobileAction 0 runs off the main thread before the service stops.
        VpnHelpers.cancelPause(this);
        tearDown();
        new Thread(new MobileAction(0)).start();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which the bare-start handling further down treats as
        // a re-create.
        String a = intent == null ? null : intent.getAction();

        if ("app.albatross.vpn.STOP".equals(a)) {
            // while paused, only drop the tunnel and keep showing the paused notification
            if (VpnHelpers.isPaused(this)) {
                // Only the tunnel is dropped: the service and its foreground notification stay,
                // and the notification is redrawn as paused until the stored deadline.
                stopTunnel();
                publishState(ServerInfo.paused(VpnHelpers.getPauseUntil(this)));
                return START_NOT_STICKY;
            }
            tearDown();
            stopSelf();
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.DISCONNECT".equals(a)) {
            // Clearing the pause first keeps the disconnect from being shown as paused, and
            // TunnelServiceTask 2 runs on its own thread.
            ensureForeground();
            VpnHelpers.cancelPause(this);
            new Thread(new TunnelServiceTask(this, 2)).start();
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.TOGGLE".equals(a)) {
            ensureForeground();
            // Anything "on" (a pause, an active state or an open descriptor) is turned off with
            // TunnelServiceTask 3; otherwise connect runs with no country and auto-select on.
            if (VpnHelpers.isPaused(this) || currentState.isActive() || tunnelFd != null) {
                VpnHelpers.cancelPause(this);
                new Thread(new TunnelServiceTask(this, 3)).start();
                return START_NOT_STICKY;
            }
            connect(null, true);
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.PAUSE".equals(a)) {
            ensureForeground();
            // The minutes extra defaults to 15; for example, minutes 30 gives until = now +
            // 1,800,000 ms.
            long until = System.currentTimeMillis() + 60_000L * intent.getIntExtra("minutes", 15);
            getSharedPreferences("pause", MODE_PRIVATE).edit().putLong("until", until).apply();
            AlarmManager am = getSystemService(AlarmManager.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a
            // new pause replaces the earlier alarm instead of adding one.
            PendingIntent alarm = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, Pause$Receiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // On API 31 and up, exact alarms need a permission; without it, or when the exact
                // call throws, the inexact setAndAllowWhileIdle is used, which may fire after
                // until.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, alarm);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, alarm);
                }
            } catch (SecurityException needPermission) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, alarm);
            }
            // The tunnel closes but the service stays in the foreground showing paused(until);
            // MobileAction 0 then runs on its own thread.
            stopTunnel();
            publishState(ServerInfo.paused(until));
            new Thread(new MobileAction(0)).start();
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.SWITCH".equals(a)) {
            ensureForeground();
            // SWITCH only runs MobileAction 3 on its own thread; the tunnel is left as it is.
            new Thread(new MobileAction(3)).start();
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.CONNECT".equals(a)) {
            ensureForeground();
            // A null country passes through to ConnectOrNotifyTask, and "last" defaults to true.
            connect(intent.getStringExtra("country"), intent.getBooleanExtra("last", true));
            return START_NOT_STICKY;
        }

        if ("app.albatross.vpn.REBUILD".equals(a)) {
            // the app selection changed - rebuild the interface if there is one
            ensureForeground();
            // With an interface open, it is rebuilt with the new app lists; with nothing active
            // and no pause, the service stops; an active state without a descriptor is left alone.
            if (tunnelFd != null) {
                rebuildTunnel();
            } else if (!currentState.isActive() && !VpnHelpers.isPaused(this)) {
                stopIfIdle();
            }
            return START_NOT_STICKY;
        }

        // a system start while paused only shows the paused state
        if (VpnHelpers.isPaused(this) && tunnelFd == null
                && VpnService.SERVICE_INTERFACE.equals(a)) {
            // An always-on or system start during a pause only shows the paused notification and
            // opens no tunnel.
            ensureForeground();
            publishState(ServerInfo.paused(VpnHelpers.getPauseUntil(this)));
            return START_NOT_STICKY;
        }

        // A bare start (re-create after the process died) means nobody holds a pause - tidy a stale notification.
        if (a == null) {
            // A null action clears any stored pause and notification 5, as connect also does.
            VpnHelpers.cancelPause(this);
            getSystemService(NotificationManager.class).cancel(5);
        }

        // Every remaining path goes foreground here, which also makes the next publishState redraw
        // the notification.
        showForeground();

        if (tunnelFd == null && VpnService.SERVICE_INTERFACE.equals(a)) {
            // A system start without a tunnel hands the work to TunnelServiceTask 0 on a new
            // thread instead of establishing here.
            new Thread(new TunnelServiceTask(this, 0)).start();
            return START_NOT_STICKY;
        }

        if (tunnelFd == null) {
            boolean started = false;
            try {
                // The first attempt includes the excluded local routes; if the builder throws, the
                // second attempt leaves them out; establish may also return null, which is treated
                // as failure below.
                tunnelFd = createBuilder(true).establish();
            } catch (Exception e) {
                Log.e("Albatross", "the tunnel refused the local-network routes", e);
                try {
                    tunnelFd = createBuilder(false).establish();
                } catch (Exception e2) {
                    Log.e("Albatross", "starting the tunnel failed", e2);
                }
            }
            if (tunnelFd != null) {
                try {
                    Mobile.startTun(tunnelFd.getFd());
                    started = true;
                } catch (Exception e) {
                    Log.e("Albatross", "starting the tunnel failed", e);
                }
            }
            if (!started) {
                // Reached when no descriptor was made or the core refused it: tearDown closes any
                // descriptor, the service stops, and MobileAction 0 runs.
                tearDown();
                stopSelf();
                new Thread(new MobileAction(0)).start();
                return START_NOT_STICKY;
            }
        }
        // after a bare restart, rebuild if the core reports that the local apps changed
        if (tunnelFd != null && a == null && Mobile.localAppsMoved()) {
            rebuildTunnel();
        }

        return START_NOT_STICKY;
    }

    /**
     * The connecting state is published on the calling thread before ConnectOrNotifyTask starts,
     * so the notification and widgets switch at once; it carries over currentState.bytesLeft so
     * the data-left figure is not lost while connecting.
     */
    public final void connect(String country, boolean autoSelect) {
        VpnHelpers.cancelPause(this);
        getSystemService(NotificationManager.class).cancel(5);
        connecting = true;

        // keep the data left from the last state while connecting
        ServerInfo s = ServerInfo.fromStatus("connecting", true, "", "", "", 0L, currentState.bytesLeft, 0L, 0L);
        publishState(s);
        new Thread(new ConnectOrNotifyTask(this, country, autoSelect)).start();
    }

    public final VpnService.Builder createBuilder(boolean includeLocalRoutes) {
        // The fixed base is the session name, MTU 9000, one IPv4 /30 and one IPv6 /126 address, a
        // default route for each family and one DNS server.
        VpnService.Builder b = new VpnService.Builder().setSession(getString(R.string.app_name))
                .setMtu(9000).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
                .addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0)
                .addDnsServer("172.19.0.2");

        // path one - only the chosen apps use the tunnel
        SplitConfig config = SplitConfig.load(this);
        // Config mode 2 lists the only apps to tunnel; this app is skipped, and packages that are
        // not installed throw NameNotFoundException and are not counted.
        if (config.mode == 2 && !((HashSet) config.apps).isEmpty()) {
            int added = 0;
            for (String pkg : (HashSet<String>) config.apps) {
                if (!pkg.equals(getPackageName())) {
                    try { b.addAllowedApplication(pkg); added++; } catch (PackageManager.NameNotFoundException ignored) {}
                }
            }
            // This path returns before any disallowed app is added, because Android's builder does
            // not take allowed and disallowed apps together; with none added, the exclusion paths
            // below can still use the builder.
            if (added > 0) {
                connectionMode = 3;
                // no app is outside the tunnel in this mode
                Mobile.setOutsideApps("");
                configureBuilder(b, includeLocalRoutes);
                return b;
            }
            // none of the chosen apps is installed - fall back to the exclusion paths
        }

        // path two - all apps but the excluded ones
        try {
            // This app is always excluded on the exclusion paths, so its own traffic stays outside
            // the tunnel.
            b.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {}

        PackageClassifier classifier = new PackageClassifier(getPackageManager(), 0);
        PackageClassifier fallbackClassifier = new PackageClassifier(getPackageManager(), 1);
        StringBuilder outsideApps = new StringBuilder();

        // the user's own exclusions; the core is told about those the classifiers don't know
        int userExceptions = 0;
        // Each installed package in config mode 1 is excluded and counted; only those that neither
        // classifier matches go to the core. For example, excluding a and b where a classifier
        // matches a gives "b".
        if (config.mode == 1) {
            for (String pkg : (HashSet<String>) config.apps) {
                if (pkg.equals(getPackageName())) continue;
                try {
                    b.addDisallowedApplication(pkg);
                    userExceptions++;
                    if (!classifier.matches(pkg) && !fallbackClassifier.matches(pkg)) {
                        if (outsideApps.length() > 0) outsideApps.append(',');
                        outsideApps.append(pkg);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        }
        // Always set, even to an empty string, so an older list in the core is replaced.
        Mobile.setOutsideApps(outsideApps.toString());

        // path three - the core's bypass rules, matched against the installed apps
        PushQueue bypass = new PushQueue(Mobile.bypassApps(), Mobile.bypassAppNames(), Mobile.bypassAppsNever(), classifier, fallbackClassifier);
        int excluded = 0;
        // Installed apps are scanned only when the core supplied prefixes or exact names; each
        // exempt package other than this app is excluded.
        if (!((ArrayList) bypass.prefixes).isEmpty() || !((HashSet) bypass.exact).isEmpty()) {
            for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
                if (!app.packageName.equals(getPackageName()) && bypass.isExempt(app.packageName)) {
                    try {
                        b.addDisallowedApplication(app.packageName);
                        excluded++;
                    } catch (PackageManager.NameNotFoundException ignored) {}
                }
            }
        }

        // User exclusions take priority: 1 user exclusion and 5 bypass apps give mode 2, 0 user
        // exclusions and 3 bypass apps give mode 1, and neither gives 0.
        int mode = userExceptions > 0 ? 2 : excluded > 0 ? 1 : 0;
        connectionMode = mode;

        configureBuilder(b, includeLocalRoutes);
        return b;
    }

    public final void configureBuilder(VpnService.Builder b, boolean includeLocalRoutes) {
        // Android 13+ can route the local networks around the tunnel
        if (includeLocalRoutes && Build.VERSION.SDK_INT >= 33) {
            // lanNets is a comma-separated CIDR list; an entry like "a.b.c.d/24" splits into the
            // address and "24". An entry without a slash, a bad number or an unknown host throws
            // and is skipped, but a route that only fails at establish makes the callers retry
            // with includeLocalRoutes false.
            for (String cidr : Mobile.lanNets().split(",")) {
                String[] p = cidr.split("/");
                try {
                    RouteCompat.excludeRoute(b, RouteCompat.prefix(InetAddress.getByName(p[0]), Integer.parseInt(p[1])));
                } catch (Exception bad) {
                    // skip a prefix the system rejects
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            NotificationDelegateHelper.applyApi29(b);
        }
        // Opening the VPN entry in system settings launches the app.
        b.setConfigureIntent(PendingIntent.getActivity(this, 0, VpnHelpers.getLaunchIntent(this), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The new interface is made first, the core is switched to it, and only then is the old one
     * closed, so the core is not left without a descriptor. If both build attempts fail or
     * establish returns null, the old interface keeps running.
     */
    public final void rebuildTunnel() {
        ParcelFileDescriptor oldFd = tunnelFd;
        ParcelFileDescriptor newFd;
        boolean includeLocalRoutes = true;
        try {
            newFd = createBuilder(includeLocalRoutes).establish(); // build a new interface...
        } catch (Exception e) {
            includeLocalRoutes = false;
            try {
                newFd = createBuilder(includeLocalRoutes).establish();
            } catch (Exception e2) {
                Log.e("Albatross", "rebuilding the tunnel failed", e2);
                return;
            }
        }
        try {
            if (newFd == null) return;
            Mobile.startTun(newFd.getFd()); // ...hand it to the core
            tunnelFd = newFd;
            if (oldFd != null) oldFd.close(); // and only then close the old one
            // Cleared so the next publishState redraws the notification even when the state key is
            // unchanged.
            lastNotifiedKey = null; // force a notification rebuild
        } catch (Exception e) {
            Log.e("Albatross", "rebuilding the tunnel failed", e);
            // a new interface the core refused is closed; the old one keeps running
            if (newFd != tunnelFd) {
                try { newFd.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Every state goes into currentState and to DeviceHelpers; the notification is redrawn only
     * when needed, to limit rebuilds.
     */
    public final void publishState(ServerInfo newState) {
        currentState = newState;

        DeviceHelpers.onStateChanged(this, newState);

        // rebuild the notification when its text changed, or while connected and the screen is on
        PowerManager pm = getSystemService(PowerManager.class);
        // A missing PowerManager counts as an interactive screen.
        boolean inter = pm == null || pm.isInteractive();

        String key = newState.toKey();
        // Grouping is !key.equals(...) || (state == 2 && inter): a changed key always redraws, and
        // an unchanged connected key redraws only while the screen is on, so the speed line stays
        // current.
        if (!key.equals(lastNotifiedKey) || newState.state == 2 && inter) {
            lastNotifiedKey = key;
            try {
                // Id 1 is the id startForeground uses, so this replaces the foreground
                // notification.
                getSystemService(NotificationManager.class).notify(1, buildNotification(newState));
            } catch (SecurityException ignored) {
                // Notifications not permitted; the service keeps running.
            }
        }
    }

    public final void showForeground() {
        lastNotifiedKey = null; // force the next publishState to rebuild the notification
        // The first notification shows paused when paused with no tunnel, the current state when
        // connected, and otherwise a connecting placeholder whose bytesLeft of -1 hides the
        // data-left text.
        ServerInfo booting = VpnHelpers.isPaused(this) && tunnelFd == null
                ? ServerInfo.paused(VpnHelpers.getPauseUntil(this))
                : (currentState.state == 2 ? currentState : ServerInfo.fromStatus("connecting", true, "", "", "", 0, -1, 0, 0));
        Notification n = buildNotification(booting);
        if (Build.VERSION.SDK_INT >= 34) {
            NotificationDelegateHelper.startForegroundApi34(this, n);
        } else {
            startForeground(1, n);
        }
        foregroundActive = true;
        handler.removeCallbacks(statusTicker);
        // The status ticker is restarted one second after each foreground start.
        handler.postDelayed(statusTicker, 1000);
    }

    public final void ensureForeground() {
        if (!foregroundActive) showForeground();
    }

    /**
     * Drawn on the first buildNotification and kept for the service's lifetime.
     */
    public Bitmap cachedIcon; // launcher icon for the notification's large slot

    /**
     * State 2 builds the connected layout, state 3 the paused one, and any other value the
     * connecting layout; all three use the same DISCONNECT intent with request code 1.
     */
    public final Notification buildNotification(ServerInfo state) {
        PendingIntent open = PendingIntent.getActivity(this, 0, VpnHelpers.getLaunchIntent(this),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? NotificationFactory.createTunnelStatusBuilder(this)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat).setColor(getColor(R.color.sapphire))
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_PUBLIC);

        // without notification channels, priority and sound are set on each notification
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(Notification.PRIORITY_LOW).setSound(null).setVibrate(null);
        }
        PendingIntent disconnected = serviceIntent(this, 1, new Intent("app.albatross.vpn.DISCONNECT"));

        switch (state.state) {
            case 2:
                // For country code "FR" and city "Lyon", the title is "FR " + the connected string
                // + " · Lyon"; empty fields drop their part and its separator.
                String location = (state.countryCode.isEmpty() ? "" : state.countryCode + " ")
                        + getString(R.string.connected)
                        + (state.city.isEmpty() ? "" : " \u00b7 " + state.city);
                PendingIntent pickLocation = PendingIntent.getActivity(this, 7,
                        MainActivity.openIntent(this)
                                .putExtra("view", "locations"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The note follows connectionMode from the last createBuilder: 3, 2, 1 or 0.
                String notes = connectionMode == 3 ? "Only the apps you chose use Albatross." :
                        connectionMode == 2 ? "All apps use Albatross, except the ones you chose." : connectionMode == 1 ? "All apps use Albatross, except your local apps."
                        : "All apps use Albatross.";

                long remaining = state.bytesLeft;
                // A negative bytesLeft adds nothing; 0 or more appends the formatted gigabytes.
                if (remaining >= 0) {
                    notes += " " + AppUtils.formatGigabytes(remaining) + " left.";
                }
                b.setContentTitle(location).setContentText(notes)
                        .setSubText("↓ " + VpnHelpers.formatSpeed(state.downRate)
                                + "  ↑ " + VpnHelpers.formatSpeed(state.upRate))
                        .setShowWhen(true).setUsesChronometer(true)
                        .setWhen(state.connectedAt > 0 ? state.connectedAt : System.currentTimeMillis())
                        .addAction(new Notification.Action.Builder(null, getString(R.string.disconnect), disconnected).build())
                        .addAction(new Notification.Action.Builder(null, getString(R.string.change_location), pickLocation).build())
                        .addAction(new Notification.Action.Builder(null, getString(R.string.pause_15),
                                serviceIntent(this, 3, new Intent("app.albatross.vpn.PAUSE").putExtra("minutes", 15))).build());
                break;
            case 3:
                // The paused tap goes to ShortcutActivity with the pause-shortcut action; the same
                // intent backs the change-pause button. Reconnect sends CONNECT with last=true,
                // and stay-off sends DISCONNECT, which clears the pause.
                PendingIntent resume = PendingIntent.getActivity(this, 5,
                        new Intent(this, ShortcutActivity.class).setAction("app.albatross.vpn.sc.PAUSE")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE);
                b.setContentTitle(getString(R.string.paused))
                        .setContentText(getString(R.string.paused_text, VpnHelpers.formatTime(state.pausedUntil, TimeZone.getDefault())))
                        .setContentIntent(resume)
                        .setShowWhen(false)
                        .addAction(new Notification.Action.Builder(null, getString(R.string.reconnect_now),
                                serviceIntent(this, 6, new Intent("app.albatross.vpn.CONNECT").putExtra("last", true))).build())
                        .addAction(new Notification.Action.Builder(null, getString(R.string.pause_change), resume).build())
                        .addAction(new Notification.Action.Builder(null, getString(R.string.stay_off), disconnected).build());
                break;
            default:
                b.setContentTitle(getString(R.string.connecting)).setContentText(getString(R.string.connecting_text))
                        .setShowWhen(false)
                        .addAction(new Notification.Action.Builder(null, getString(R.string.cancel), disconnected).build());
                break;
        }
        if (cachedIcon == null) {
            // draw the launcher icon at 48dp once and reuse it as the large icon
            try {
                Drawable icon = getDrawable(R.mipmap.ic_launcher);
                if (icon != null) {
                    // The size is 48 dp rounded to pixels: density 2.75 gives 132, a 132×132 ARGB
                    // bitmap.
                    int dp48 = Math.round(48 * getResources().getDisplayMetrics().density);
                    Bitmap bm = Bitmap.createBitmap(dp48, dp48, Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, dp48, dp48);
                    icon.draw(new Canvas(bm));
                    cachedIcon = bm;
                }
            } catch (RuntimeException bad) {
                // no large icon
            }
        }
        if (cachedIcon != null) {
            b.setLargeIcon(cachedIcon);
        }

        return b.build();
    }

    public final void stopTunnel() {
        // The core is stopped before the descriptor is closed; the method also works with no
        // descriptor open, and mock location providers are removed either way.
        Mobile.stopTun();
        if (tunnelFd != null) {
            try { tunnelFd.close(); } catch (Exception ignored) {}
            tunnelFd = null;
        }

        MockLocations.removeProviders(this);
    }

    /**
     * The foreground notification is removed and the state reset, but the service is not stopped;
     * callers that want that call stopSelf after it.
     */
    public final void tearDown() {
        handler.removeCallbacks(statusTicker);
        stopTunnel();
        stopForeground(true);
        foregroundActive = false;
        currentState = ServerInfo.EMPTY;
        // currentStateOf may still report paused here if a pause deadline is stored.
        DeviceHelpers.onStateChanged(this, currentStateOf(this));
    }

    public final void stopIfIdle() {
        // Stops only with no interface open and no stored pause.
        if (tunnelFd != null || VpnHelpers.isPaused(this)) return;
        tearDown();
        stopSelf();
    }
}
