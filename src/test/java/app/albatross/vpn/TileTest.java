package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The quick settings tile (ConnectTile). */
@RunWith(RobolectricTestRunner.class)
public class TileTest {
	ConnectTile tile;

	@Before public void setUp() {
		Device.reset();
		tile = Robolectric.buildService(ConnectTile.class).create().get();
	}

	// What the panel shows once the system asks the tile to listen.
	void shows(int state, String subtitle) {
		tile.onStartListening();
		Tile t = tile.getQsTile();
		assertEquals(state, t.getState());
		assertEquals(subtitle, t.getSubtitle());
		assertEquals("Albatross", t.getLabel());
	}

	// A click connects and the tile shows connecting, then the country; paused, then a click
	// turns the tunnel off.
	@Test public void tileShowsAndTogglesTheTunnel() {
		ShadowVpnService.setPrepareResult(null);
		shows(Tile.STATE_INACTIVE, "Not connected");
		tile.onClick();
		assertEquals("Connecting…", tile.getQsTile().getSubtitle());
		assertEquals("app.albatross.vpn.TOGGLE", shadowOf(Device.app()).peekNextStartedService().getAction());
		Device.runServices();
		shows(Tile.STATE_ACTIVE, "Connecting…");
		Device.settle();
		shows(Tile.STATE_ACTIVE, "\uD83C\uDDF3\uD83C\uDDF1 Netherlands");
		assertEquals("Albatross, Netherlands", tile.getQsTile().getContentDescription());
		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.PAUSE").putExtra("minutes", 5));
		Device.settle();
		shows(Tile.STATE_INACTIVE, "Paused");
		tile.onClick();
		Device.settle();
		shows(Tile.STATE_INACTIVE, "Not connected");
		assertFalse(TunnelService.serviceCreated);
	}

	// Without VPN consent the click opens the app to ask for it; on a locked device the toggle
	// waits for unlock only when the lock is secure.
	@Test public void consentAndLock() {
		tile.onClick();
		Intent open = ShortcutsTest.nextActivity();
		assertEquals(new ComponentName(Device.app(), ShortcutActivity.class), open.getComponent());
		assertEquals("app.albatross.vpn.sc.CONNECT_LAST", open.getAction());
		assertNull(shadowOf(Device.app()).getNextStartedService());

		ShadowVpnService.setPrepareResult(null);
		device.ShadowTileService lock = Shadow.extract(tile);
		lock.setLocked(true);
		tile.onClick();
		assertTrue(tile.isLocked());
		assertEquals("app.albatross.vpn.TOGGLE", shadowOf(Device.app()).getNextStartedService().getAction());
		lock.setSecure(true);
		tile.onClick();
		assertFalse(tile.isLocked());
		assertEquals("app.albatross.vpn.TOGGLE", shadowOf(Device.app()).getNextStartedService().getAction());
	}

	// Android refuses a service start from the background.
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class NoBackgroundStart extends ShadowContextImpl {
		@Implementation protected ComponentName startForegroundService(Intent service) {
			throw new IllegalStateException("not allowed to start the service from the background");
		}
	}

	// When the service cannot start, the tile opens the app with the toggle, and a shortcut tells
	// the user.
	@Test @Config(shadows = NoBackgroundStart.class) public void serviceRefused() {
		ShadowVpnService.setPrepareResult(null);
		shows(Tile.STATE_INACTIVE, "Not connected");
		tile.onClick();
		Intent open = ShortcutsTest.nextActivity();
		assertEquals(new ComponentName(Device.app(), ShortcutActivity.class), open.getComponent());
		assertEquals("app.albatross.vpn.sc.TOGGLE", open.getAction());
		assertEquals("Not connected", tile.getQsTile().getSubtitle());
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, open).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.start_failed), ShadowToast.getTextOfLatestToast());
	}
}
