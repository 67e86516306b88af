package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.albatross.engine.mobile.ShadowMobile;
import app.support.NetworkLinkCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import core.AppContextProvider;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import r0.f_2;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	App app;

	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
	}

	/** Job 1: what App.onCreate sets up when Android starts the process. */
	@Test public void startSetsUpChannelsAlarmsTipsPushAndNetworkWatch() throws Exception {
		// The push client's registry lives as long as the process; a new process starts without it.
		synchronized (f_2.j) {
			f_2.k.clear();
		}
		app.onCreate();

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (String channel : Arrays.asList("status", "updates", "whatsnew", "reminders")) {
			assertNotNull(channel, nm.getNotificationChannel(channel));
		}
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("status").getImportance());

		ShadowAlarmManager.ScheduledAlarm check = RemindersTest.alarm("app.albatross.vpn.reminders.CHECK");
		ShadowAlarmManager.ScheduledAlarm tip = RemindersTest.alarm("app.albatross.vpn.whatsnew.POST");
		assertEquals(3 * AlarmManager.INTERVAL_HOUR, check.interval);
		assertTrue(check.triggerAtTime > System.currentTimeMillis() + 59 * 60_000L);
		// A first install of 1.3.9 records its version and arms the tips, a day after install.
		assertEquals("1.3.9", app.getSharedPreferences("whatsnew", Context.MODE_PRIVATE).getString("seen", null));
		assertTrue(app.getSharedPreferences("whatsnew", Context.MODE_PRIVATE).getBoolean("running", false));
		assertNotNull(tip);

		// Push: the default app is set up on this process and its token refreshed.
		assertSame(app, AppContextProvider.getDefault().context);
		String token = FirebaseMessaging.getInstance(AppContextProvider.getDefault()).token;
		assertEquals(22, token.length());

		// The default network's link changes reach the engine: DNS, network and private DNS.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkLinkCallback callback = null;
		for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
			if (c instanceof NetworkLinkCallback) callback = (NetworkLinkCallback) c;
		}
		Network wifi = ShadowNetwork.newInstance(7);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		callback.onCapabilitiesChanged(wifi, caps);
		LinkProperties lp = new LinkProperties();
		lp.setDnsServers(Arrays.asList(InetAddress.getByName("fe80::1"), InetAddress.getByName("9.9.9.9")));
		lp.setPrivateDnsServerName("dns.example");
		callback.onLinkPropertiesChanged(wifi, lp);
		assertEquals("9.9.9.9", ShadowMobile.dns);
		assertTrue(ShadowMobile.network, ShadowMobile.network.startsWith("wifi "));
		assertTrue(ShadowMobile.network, ShadowMobile.network.endsWith(InetAddress.getByName("fe80::1").getHostAddress() + ",9.9.9.9"));
		assertEquals("dns.example", ShadowMobile.privateDns);
	}

	/** The engine gets the first IPv4 DNS server, else the first one that is not link-local. */
	@Test public void firstDnsServerPrefersIpv4ThenGlobalIpv6() throws Exception {
		LinkProperties lp = new LinkProperties();
		lp.setDnsServers(Arrays.asList(InetAddress.getByName("fe80::1"), InetAddress.getByName("2001:db8::1"),
				InetAddress.getByName("1.1.1.1")));
		assertEquals("1.1.1.1", App.firstDnsServer(lp));
		lp.setDnsServers(Arrays.asList(InetAddress.getByName("fe80::1"), InetAddress.getByName("2001:db8::1")));
		assertEquals(InetAddress.getByName("2001:db8::1").getHostAddress(), App.firstDnsServer(lp));
		lp.setDnsServers(Arrays.asList(InetAddress.getByName("fe80::1")));
		assertNull(App.firstDnsServer(lp));
		assertNull(App.firstDnsServer(null));
	}

	/** The engine starts once per process; later callers get the same page address. */
	@Test public void startEngineRunsOnceAndHandsOnAPendingPush() {
		app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("pending", true).apply();
		String first = app.startEngine();
		assertTrue(first, first.matches("http://127\\.0\\.0\\.1:\\d+/#\\w+"));
		assertSame(first, app.startEngine());
		Device.settle(200);
		assertEquals(1, ShadowMobile.pushes);
		assertTrue(!app.getSharedPreferences("push", Context.MODE_PRIVATE).contains("pending"));
	}
}
