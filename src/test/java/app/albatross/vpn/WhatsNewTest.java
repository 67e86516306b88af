/*
 * Tests the What's New tips: a receiver posts up to two tips on an alarm, and AppUtils and
 * DeviceHelpers store the tip state and work out the next post time. setUp sets the default time
 * zone so it is about 15:00 locally, and tearDown restores it, because the receiver reads the
 * local clock. tip and post let a test save a state with a chosen tip and last post time, then
 * broadcast POST and idle the main looper so the result can be checked straight away.
 * nextTimeAndArmingRules checks the scheduling and arming rules directly with fixed times at
 * +01:00.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.support.AppUtils;
import app.support.DeviceHelpers;
import app.support.StatusRecord;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {
	static final long HOUR = 3600000L;
	TimeZone saved = TimeZone.getDefault();
	App app;
	NotificationManager nm;
	ShadowAlarmManager alarms;
	long now;

	// The receiver reads the clock: a zone where it is now about 15:00 keeps the tips' hours open.
	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
		nm = app.getSystemService(NotificationManager.class);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		now = System.currentTimeMillis();
		// The hours that turn UTC into 15:00: at 03 UTC off is 12, at 23 UTC it is -8.
		int off = 15 - (int) (now / HOUR % 24);
		// Keeps the offset within the zone range: at 00 UTC, 15 becomes -9, so 15:00 on the day
		// before.
		off += off > 14 ? -24 : off < -12 ? 24 : 0;
		// "%+03d" always gives a sign and two digits, for example GMT-09:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
	}

	@After public void tearDown() { TimeZone.setDefault(saved); }

	static Notification shown() {
		return RemindersTest.shown(10);
	}

	static ShadowAlarmManager.ScheduledAlarm postAlarm() {
		return RemindersTest.alarm("app.albatross.vpn.whatsnew.POST");
	}

	// The tips as App's start of 1.3.9 arms them, with the count-th tip next and the last post at last.
	StatusRecord tip(int count, long last) {
		StatusRecord r = AppUtils.loadWhatsNew(app);
		r.count = count;
		r.lastPosted = last;
		// notBefore is cleared so that only the count and the last post steer the timing.
		r.notBefore = 0;
		return r;
	}

	void post(StatusRecord r) {
		AppUtils.saveWhatsNewState(app, r);
		send("POST");
	}

	void send(String action) {
		app.sendBroadcast(new Intent(app, WhatsNew$Receiver.class).setAction("app.albatross.vpn.whatsnew." + action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void postShowsTipWhoseTapOpensItsScreenAndDismissReschedules() throws Exception {
		StatusRecord armed = AppUtils.loadWhatsNew(app);
		assertTrue(armed.running && "1.3.9".equals(armed.version));
		AppUtils.scheduleWhatsNew(app);
		ShadowAlarmManager.ScheduledAlarm alarm = postAlarm();
		// Armed by the app start, the first post is due within a minute.
		assertTrue(alarm.triggerAtTime >= now && alarm.triggerAtTime < now + 60000);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shown();
		assertEquals("The Albatross widget got tidier", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Add widget", n.actions[0].title);
		StatusRecord r = AppUtils.loadWhatsNew(app);
		assertEquals(1, r.count);
		assertTrue(r.lastPosted >= now);
		long next = postAlarm().triggerAtTime;
		// After a post, the next one waits at least 23 hours.
		assertTrue(next >= r.lastPosted + 23 * HOUR);

		RemindersTest.send(n.contentIntent);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ShortcutActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("app.albatross.vpn.sc.PIN_WIDGET", open.getAction());
		assertTrue(open.getBooleanExtra("whatsnew_tapped", false));
		// The alarm is cancelled before the dismissal so the check below proves the dismissal set
		// it again, at the same time.
		app.getSystemService(AlarmManager.class).cancel(postAlarm().operation);
		RemindersTest.send(n.deleteIntent);
		assertEquals(1, AppUtils.loadWhatsNew(app).dismissals);
		assertEquals(next, postAlarm().triggerAtTime);
	}

	@Test public void postWaitsForPermissionAndHoursStopsWhenBlockedAndAfterTwoTips() throws Exception {
		shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
		post(tip(0, 0));
		assertNull(shown());
		long notBefore = AppUtils.loadWhatsNew(app).notBefore;
		// Without permission nothing posts, and the tips wait 12 hours, give or take a minute.
		assertTrue(Math.abs(notBefore - now - 12 * HOUR) < 60000);
		assertTrue(postAlarm().triggerAtTime >= notBefore);
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");

		// Posted an hour ago: it waits for another day.
		post(tip(0, now - HOUR));
		assertNull(shown());
		assertTrue(postAlarm().triggerAtTime >= now + 22 * HOUR);

		post(tip(1, 0));
		Notification n = shown();
		assertEquals("Quick actions on the icon", n.extras.getString(Notification.EXTRA_TITLE));
		RemindersTest.send(n.contentIntent);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("shortcuts", open.getStringExtra("topic"));
		// After the second tip the run ends and no alarm is left.
		assertFalse(AppUtils.loadWhatsNew(app).running);
		assertNull(postAlarm());

		// A second dismissal stops them, and so do notifications switched off.
		StatusRecord r = tip(0, 0);
		r.running = true;
		r.dismissals = 1;
		AppUtils.saveWhatsNewState(app, r);
		AppUtils.scheduleWhatsNew(app);
		assertTrue(postAlarm() != null);
		// A second dismissal stops the tips and cancels the alarm.
		send("DISMISSED");
		assertTrue(AppUtils.loadWhatsNew(app).stopped);
		assertNull(postAlarm());
		nm.cancelAll();
		// With notifications switched off, a post shows nothing and stops the tips.
		shadowOf(nm).setNotificationsEnabled(false);
		r.dismissals = 0;
		post(r);
		assertNull(shown());
		assertTrue(AppUtils.loadWhatsNew(app).stopped);
	}

	static long at(String local) {
		// Reads a local time at +01:00, matching the zone used below.
		return java.time.LocalDateTime.parse(local).toInstant(java.time.ZoneOffset.ofHours(1)).toEpochMilli();
	}

	@Test public void nextTimeAndArmingRules() {
		TimeZone zone = TimeZone.getTimeZone("GMT+01:00");
		StatusRecord r = new StatusRecord();
		r.version = "1.3.8";
		DeviceHelpers.updateWhatsNew(r, "1.3.9", true, at("2024-05-01T12:00"), at("2024-05-03T12:00"));
		assertTrue(r.running);
		assertEquals(at("2024-05-02T12:00"), r.notBefore);
		// Before notBefore, the next time is notBefore itself.
		assertEquals(at("2024-05-02T12:00"), DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T18:00"), zone));
		r.notBefore = 0;
		// 08:00 gives 10:00 the same day; 20:00 gives 10:00 the next day.
		assertEquals(at("2024-05-01T10:00"), DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T08:00"), zone));
		assertEquals(at("2024-05-02T10:00"), DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T20:00"), zone));
		r.lastPosted = at("2024-05-01T19:00");
		// A post at 19:00 gives 18:00 the next day, 23 hours later; a post at 00:30 would give
		// 23:30, so it moves to 10:00.
		assertEquals(at("2024-05-02T18:00"), DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T19:00"), zone));
		r.lastPosted = at("2024-05-01T00:30");
		assertEquals(at("2024-05-02T10:00"), DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T01:00"), zone));
		r.count = 2;
		// Once two tips are counted, -1 means there is no next time.
		assertEquals(-1, DeviceHelpers.nextWhatsNewTime(r, at("2024-05-01T12:00"), zone));

		// Only a move to 1.3.9 or later from an earlier version (or none) arms the tips.
		StatusRecord u = new StatusRecord();
		u.version = "1.3.8";
		// 1.3.10 counts as later than 1.3.9, so the move arms the tips, due 10 minutes after the
		// time passed.
		DeviceHelpers.updateWhatsNew(u, "1.3.10", false, 0, at("2024-05-01T12:00"));
		assertTrue(u.running);
		assertEquals(at("2024-05-01T12:10"), u.notBefore);
		String[][] quiet = {{"1.3.7", "1.3.8"}, {"1.3.9", "1.4"}, {"1.4", "1.4"}};
		for (String[] move : quiet) {
			StatusRecord q = new StatusRecord();
			q.version = move[0];
			DeviceHelpers.updateWhatsNew(q, move[1], false, 0, 1000);
			// Quiet moves leave the tips off but still record the new version.
			assertFalse(move[1], q.running);
			assertEquals(move[1], q.version);
		}
	}
}
