/*
 * Runs one of several posted jobs chosen by type, with object carrying that job's target. Type 0
 * is the tunnel status loop: it builds a ServerInfo, either paused or from the engine's state, and
 * publishes it. It then vibrates when a connection first becomes ready, applies the engine's mock
 * location, shows an update notice every 30 rounds and reposts itself every 2 seconds. Types 1 to
 * 5 force-release a timed wake lock, release a held resource, fail a pending call with a timeout,
 * run a connection's pending work, or disconnect a signed-out client.
 */
package app.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import app.albatross.engine.mobile.Mobile;
import app.albatross.engine.mobile.State;
import app.albatross.engine.mobile.UpdateOffer;
import app.albatross.vpn.R;
import app.albatross.vpn.TunnelService;

import compat.MockLocationCompat;
import compat.NotificationDelegateHelper;
import java.io.IOException;
import p0.TimedWakeLock;
import q0.Releasable;
import q0.ResourceHolder;
import q0.ResultCallback;
import o1.ServiceBinding;
import y.TunnelLog;
import z.ServiceEvent;
import z.VpnConnection;

/**
 * Periodic tunnel status update and other posted tasks.
 */
public final class TunnelStatusTask implements Runnable {
    public final int type;
    public final Object object;

    public TunnelStatusTask(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public TunnelStatusTask(ServiceEvent event, TaskHolder holder) {
        this.type = 6;
        this.object = holder;
    }

    @Override
    public void run() {
        VpnConnection vpnConnection;
        switch (type) {
            case 0:
                TunnelService context = (TunnelService) this.object;
                ServerInfo currentState;
                // A pause deadline is ignored while the service holds a tunnel file descriptor, so
                // an open tunnel reports its live state rather than paused.
                long paused = VpnHelpers.getPauseUntil(context);
                if (paused > 0 && context.tunnelFd != null) {
                    paused = 0;
                }
                if (paused > 0) {
                    currentState = ServerInfo.paused(paused);
                } else {
                    final State state = Mobile.glance();
                    final Context ctx = context;
                    if (state.getSignedIn()) {
                        final SharedPreferences reminders = ctx.getSharedPreferences("reminders", android.content.Context.MODE_PRIVATE);
                        final long cachedQuota = reminders.getLong("quota", -1L);
                        final long cachedUsed = reminders.getLong("used", -1L);
                        final long cachedExpires = reminders.getLong("expires", -1L);
                        // Usage is compared in 10,000,000-byte steps, so small traffic changes do
                        // not rewrite preferences every round: cached 25,000,000 and current
                        // 29,999,999 both give 2 and skip the write, while 30,000,000 gives 3 and
                        // writes. A cached -1 means nothing has been stored yet.
                        if (cachedQuota != state.getQuotaBytes() || cachedUsed / 10000000 != state.getUsedBytes() / 10000000 || cachedExpires != state.getExpiresAt()) {
                            reminders.edit()
                                    .putBoolean("signed_in", true)
                                    .putBoolean("trial", state.getTrial())
                                    .putLong("quota", state.getQuotaBytes())
                                    .putLong("used", state.getUsedBytes())
                                    .putLong("resets", state.getResetsAt())
                                    .putLong("expires", state.getExpiresAt())
                                    .apply();
                        }
                        // AppUtils.lastCheck is shared static state, so this loop starts a type 3
                        // DispatchTask on a new thread at most once per 300,000 ms (five minutes),
                        // and only while signed in.
                        if (System.currentTimeMillis() - AppUtils.lastCheck > 300000L) {
                            AppUtils.lastCheck = System.currentTimeMillis();
                            final Context appContext = ctx.getApplicationContext();
                            new Thread(new DispatchTask(3, appContext)).start();
                        }
                    }
                    currentState = ServerInfo.fromStatus(
                            state.getStatus(),
                            state.getWanted(),
                            state.getCountry(),
                            state.getCountryName(),
                            state.getFlag(),
                            state.getSince(),
                            state.getDataLeft(),
                            state.getUpRate(),
                            state.getDownRate()
                    );
                }
                // wasReady is read before publishState replaces the shared state, so the vibration
                // below fires only on entering state 2 while the service is flagged as connecting;
                // clearing the flag limits it to one vibration per connect.
                boolean wasReady = TunnelService.currentState.state == 2;
                context.publishState(currentState);
                if (currentState.state == 2 && !wasReady && context.connecting) {
                    context.connecting = false;
                    try {

                        // this may throw in some cases
                        final ContentResolver cr = context.getContentResolver();
                        // The haptic setting counts as enabled when absent. Any exception from the
                        // settings or vibrator calls is swallowed, so the rest of the round and
                        // the repost still run.
                        final int enabled = Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
                        if (enabled != 0) {
                            // device settings would not disable vibration
                            final Vibrator vibrator = context.getSystemService(Vibrator.class);
                            if (vibrator != null && vibrator.hasVibrator()) {
                                // Q and later, O to P, and earlier releases each use a different
                                // vibration call; before O a plain 25 ms vibration is used.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    vibrator.vibrate(NotificationDelegateHelper.vibrationEffect());
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(MockLocationCompat.vibrationEffect());
                                } else {
                                    vibrator.vibrate(25L);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // An empty reply removes the mock providers, "keep" re-adds them only if a mock is
                // already active, and anything else is parsed as "latitude,longitude".
                final String updatedLocation = Mobile.mockLocation();
                mockLocation:
                {
                    if (updatedLocation.isEmpty()) {
                        MockLocations.removeProviders(context);
                    } else if (updatedLocation.equals("keep")) {
                        if (MockLocations.active) {
                            MockLocations.addProviders(context);
                        }
                    } else {
                        // A reply without a comma yields one element, so the index 1 read throws;
                        // like an unparsable number, this is caught and skips the update, leaving
                        // the earlier mock values as they were.
                        String[] coordinates = updatedLocation.split(",");
                        final double latitude;
                        final double longitude;
                        try {
                            latitude = Double.parseDouble(coordinates[0]);
                            longitude = Double.parseDouble(coordinates[1]);
                        } catch (final RuntimeException e) {
                            // possibly not a coordinate pair
                            break mockLocation;
                        }
                        MockLocations.lat = latitude;
                        MockLocations.lng = longitude;
                        MockLocations.active = true;
                        MockLocations.addProviders(context);
                    }
                }
                // Post-increment runs the check on the first round and then on every 30th, about
                // once a minute at 2-second intervals.
                if (context.counter++ % 30 == 0) {
                    final UpdateOffer offered = Mobile.offeredUpdate();
                    if (offered != null) {
                        final String offer = offered.getVersion() + (offered.getRequired() ? " required" : "");
                        final SharedPreferences notices = context.getSharedPreferences("notices", Context.MODE_PRIVATE);
                        // The stored value combines version and " required", so a notice is shown
                        // once per offer and again if the same version becomes required.
                        if (!offer.equals(notices.getString("update", ""))) {
                            notices.edit().putString("update", offer).apply();
                            // Tapping the notice or its install action opens the launch intent,
                            // and auto-cancel removes the notice, which uses id 2.
                            PendingIntent pending = PendingIntent.getActivity(context, 2, VpnHelpers.getLaunchIntent(context), PendingIntent.FLAG_IMMUTABLE);
                            final Notification.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder = NotificationFactory.createUpdatesBuilder(context);
                            } else {
                                builder = new Notification.Builder(context);
                            }
                            final NotificationManager manager = context.getSystemService(NotificationManager.class);
                            manager.notify(2, builder
                                    .setSmallIcon(R.drawable.ic_stat).setColor(context.getColor(R.color.sapphire))
                                    .setContentTitle(context.getString(R.string.update_title, offered.getVersion()))
                                    .setContentText(context.getString(offered.getRequired() ? R.string.update_required : R.string.update_optional))
                                    .setContentIntent(pending)
                                    .setAutoCancel(true)
                                    .addAction(new Notification.Action.Builder(null, context.getString(R.string.update_install), pending).build())
                                    .build());
                        }
                    }
                }
                // Run again in 2 seconds
                context.handler.postDelayed(this, 2000L);

                break;
            case 1:
                final TimedWakeLock wakeLock = (TimedWakeLock) this.object;
                // Done under the wake lock's own lock. If the lock is still held at timeout, the
                // tracked release runs first; if that leaves it held, count is forced to 1 so that
                // one releaseOnce frees it.
                synchronized (wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.tag) + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        wakeLock.releaseTracked();
                        if (wakeLock.isHeld()) {
                            wakeLock.count = 1;
                            wakeLock.releaseOnce();
                        }
                    }
                }
                break;
            case 3:
                final ResultCallback done = (ResultCallback) this.object;
                // The warning is logged only when trySetException reports that it set the timeout
                // failure.
                if (done.trySetException(new IOException("TIMEOUT"))) {
                    Log.w("Rpc", "No response");
                }

                break;
            case 4:
                vpnConnection = (VpnConnection) this.object;
                vpnConnection.runPending();
                break;
            case 5:
                ServiceBinding binding = (ServiceBinding) this.object;
                // The binding's connection is treated as a VpnConnection, and its client is
                // disconnected with a reason built from the client's class name.
                final TunnelLog log = ((VpnConnection) binding.connection).client;
                log.disconnect(log.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            case 2:
                final ResourceHolder holder = (ResourceHolder) this.object;
                synchronized (holder.lock) {
                    ((Releasable) holder.target).release();
                }
                break;
            default:
                throw null;
        }

    }

}
