/*
 * Checks, under Robolectric, that the tester service runs only while the engine reports the tester
 * on. While running it shows notification 21 and holds a wake lock. It drops both when the
 * engine's flag clears, when the engine reports the tester off, or when it is started with the
 * flag off. The flag is the system property albatross.engine.testerOn, which tearDown clears so it
 * cannot leak into other tests.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import app.albatross.engine.mobile.Platform;
import app.albatross.engine.mobile.ShadowMobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TesterServiceTest {
	/**
	 * Resetting the device and clearing wake locks means getLatestWakeLock can only return a lock
	 * taken in this test.
	 */
	@Before public void setUp() {
		Device.reset();
		ShadowPowerManager.clearWakeLocks();
	}

	@After public void tearDown() {
		System.clearProperty("albatross.engine.testerOn");
	}

	/**
	 * Returns the title of the active notification with id 21, or null when none is showing.
	 */
	String shownTitle() {
		for (StatusBarNotification n : Device.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
			if (n.getId() == 21) return String.valueOf(n.getNotification().extras.getCharSequence("android.title"));
		}
		return null;
	}

	@Test public void runsWhileTheEngineHasTheTesterOn() throws Exception {
		System.setProperty("albatross.engine.testerOn", "true");
		((App) Device.app()).startEngine();
		Platform engine = ShadowMobile.platform();
		engine.testerChanged(true);
		Device.settle();
		assertNotNull(Device.service(TesterService.class));
		assertEquals(Device.app().getString(R.string.tester_title), shownTitle());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// the engine turns it off: the service stops and frees the lock
		System.clearProperty("albatross.engine.testerOn");
		// 2100 ms leaves 100 ms past one poll period, so a poll sees the cleared property.
		Thread.sleep(2100); // the task looks every 2 s
		Device.settle();
		assertNull(Device.service(TesterService.class));
		assertFalse(lock.isHeld());
		assertNull(shownTitle());

		// switched off by the user while the engine still runs it
		System.setProperty("albatross.engine.testerOn", "true");
		engine.testerChanged(true);
		Device.settle();
		// Takes the lock from this second start, since the earlier one is already released.
		lock = ShadowPowerManager.getLatestWakeLock();
		engine.testerChanged(false);
		Device.settle();
		assertNull(Device.service(TesterService.class));
		assertFalse(lock.isHeld());

		// a restart with the switch off stops at once and takes no lock
		ShadowPowerManager.clearWakeLocks();
		Device.startService(new Intent(Device.app(), TesterService.class));
		Device.settle();
		assertNull(Device.service(TesterService.class));
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
