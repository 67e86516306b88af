/*
 * Robolectric tests of connecting when a network arrives. rules stores the Wi-Fi, mobile and
 * trusted-name rules and sets up the network watch; network fakes a network with the given
 * transports; arrive fires the watch's pending intent and reports the service start that followed.
 * The tests check one connect per network, each rule that holds a connect back, and the
 * notification shown when a background start is refused.
 */
package app.albatross.vpn;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.support.VpnHelpers;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
	/**
	 * The expected start in nextService's format: TunnelService, the connect action and the "last"
	 * extra.
	 */
	static final String CONNECT = ".TunnelService app.albatross.vpn.CONNECT last";
	ConnectivityManager cm;
	/**
	 * Bumped before each use, so every network() call makes a fresh network id.
	 */
	int netId = 100;

	@Before public void setUp() {
		Device.reset();
		cm = Device.app().getSystemService(ConnectivityManager.class);
	}

	void rules(boolean wifi, boolean mobile, String... trusted) {
		Device.app().getSharedPreferences("rules", 0).edit().putBoolean("wifi", wifi).putBoolean("mobile", mobile)
				.putStringSet("trusted", Set.of(trusted)).commit();
		VpnHelpers.watchNetworks(Device.app());
	}

	Network network(int... transports) {
		Network n = ShadowNetwork.newInstance(++netId);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		for (int t : transports) shadowOf(caps).addTransportType(t);
		// Registers the capabilities with the shadow, so that a lookup for n sees these
		// transports.
		shadowOf(cm).setNetworkCapabilities(n, caps);
		return n;
	}

	/** The system tells the app's network watch about n; gives the service start that followed, or null. */
	String arrive(Network n) throws Exception {
		// This is the watch set up by rules; without a rules call first, next() throws.
		PendingIntent watch = shadowOf(cm).getNetworkCallbackPendingIntents().iterator().next();
		watch.send(Device.app(), 0, new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, n));
		// Runs the work queued on the main thread before the service starts are read.
		shadowOf(Looper.getMainLooper()).idle();
		return BootReceiverTest.nextService();
	}

	@Test public void connectsOnceOnAnUntrustedWifi() throws Exception {
		rules(true, false);
		ShadowVpnService.setPrepareResult(null);
		Network cafe = network(TRANSPORT_WIFI);
		assertEquals(CONNECT, arrive(cafe));
		// The same network arriving again starts nothing.
		assertNull(arrive(cafe));
	}

	@Test public void followsTheRules() throws Exception {
		RulesActivityTest.onWifi("Home");
		rules(true, false, "Home");
		assertNull("no consent", arrive(network(TRANSPORT_CELLULAR)));
		ShadowVpnService.setPrepareResult(null);
		assertNull("mobile rule off", arrive(network(TRANSPORT_CELLULAR)));
		assertNull("trusted Wi-Fi", arrive(network(TRANSPORT_WIFI)));
		// A network with the VPN transport is taken as the tunnel's own.
		assertNull("the VPN's own network", arrive(network(TRANSPORT_VPN, TRANSPORT_WIFI)));
		assertNull("other networks", arrive(network(TRANSPORT_ETHERNET)));
		RulesActivityTest.onWifi(null);
		// With a trusted name saved, a Wi-Fi whose name reads as null does not connect.
		assertNull("unknown name with networks trusted", arrive(network(TRANSPORT_WIFI)));
		RulesActivityTest.onWifi("Cafe");
		// A Wi-Fi whose name is not in the trusted set connects.
		assertEquals(CONNECT, arrive(network(TRANSPORT_WIFI)));
		// Replaces the rules and leaves no trusted names.
		rules(false, true);
		assertNull("Wi-Fi rule off", arrive(network(TRANSPORT_WIFI)));
		// A pause that ends a minute ahead holds back connects until it is cleared.
		Device.app().getSharedPreferences("pause", 0).edit().putLong("until", System.currentTimeMillis() + 60_000).commit();
		assertNull("paused", arrive(network(TRANSPORT_CELLULAR)));
		Device.app().getSharedPreferences("pause", 0).edit().clear().commit();
		assertEquals(CONNECT, arrive(network(TRANSPORT_CELLULAR)));
		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.CONNECT"));
		Device.settle();
		// State 2 is connected, so a new network starts nothing.
		assertEquals(2, TunnelService.currentStateOf(Device.app()).state);
		assertNull("connected", arrive(network(TRANSPORT_CELLULAR)));
	}

	@Test public void notifiesWhenTheTunnelMayNotStart() {
		Context background = new ContextWrapper(Device.app()) {
			// Returns itself, so starts made through the application context also hit the throwing
			// override.
			@Override public Context getApplicationContext() { return this; }
			@Override public ComponentName startForegroundService(Intent service) {
				// Imitates Android refusing a foreground service start from the background.
				throw new ForegroundServiceStartNotAllowedException("in the background");
			}
		};
		rules(false, true);
		ShadowVpnService.setPrepareResult(null);
		// Calls the receiver directly with the wrapper, bypassing the pending intent.
		new AutoConnect$Receiver().onReceive(background,
				new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, network(TRANSPORT_CELLULAR)));
		Notification n = Device.app().getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
		// The fallback notification is titled after the network type, and tapping it opens
		// ShortcutActivity.
		assertEquals("Mobile data", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(ShortcutActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
