/*
 * Tests the reminder notifications. Plan-end reminders use id 12 and data reminders use id 11.
 * Account figures are written straight into the "reminders" preferences, and checks are triggered
 * by firing the repeating CHECK alarm or by calling AppUtils.checkReminders. Showing, dismissing
 * and tapping a reminder are each counted with the engine, and the tests read these counts from
 * ShadowMobile.counts, waiting for them with await because they arrive asynchronously.
 * pickReminderRules calls AppUtils.pickReminder directly with a fixed clock and time zone to pin
 * down which reminder wins and its exact text.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.albatross.engine.mobile.ShadowMobile;
import app.support.AppUtils;
import app.support.ConnectionState;
import app.support.Counters;

import common.ReminderPrompt;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	static final long GIB = 1L << 30;
	App app;

	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
	}

	/**
	 * Polls up to 200 rounds, each moving the device on 100 ms and sleeping 40 ms of real time,
	 * and fails if the condition still does not hold.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Device.settle(100);
			Thread.sleep(40);
		}
		assertTrue(done.getAsBoolean());
	}

	static Notification shown(int id) {
		for (StatusBarNotification n : Device.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
			if (n.getId() == id) return n.getNotification();
		}
		return null;
	}

	// The account as the tunnel's status ticker caches it from the engine.
	void account(long quota, long used, long expires) {
		app.getSharedPreferences("reminders", 0).edit().putBoolean("signed_in", true)
				.putLong("quota", quota).putLong("used", used).putLong("expires", expires).commit();
	}

	/**
	 * Finds the scheduled alarm whose saved intent has this action, or null.
	 */
	static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(Device.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	/**
	 * The broadcast from the PendingIntent is posted to the main looper, so the looper is idled to
	 * run the receiver before the test looks.
	 */
	static void send(PendingIntent pi) throws Exception {
		pi.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void checkPostsPlanEndReminderCountedWhenShownDismissedAndTapped() throws Exception {
		app.startEngine();
		long now = System.currentTimeMillis();
		account(0, 0, now / 1000 + 3 * 3600);
		ShadowAlarmManager.ScheduledAlarm check = alarm("app.albatross.vpn.reminders.CHECK");
		// The check alarm repeats every three hours.
		assertEquals(3 * 3600 * 1000L, check.interval);
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(check);
		await(() -> shown(12) != null && ShadowMobile.counts.contains("m10_shown"));
		Notification n = shown(12);
		assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Your plan ends "));
		assertEquals("Remind me later", n.actions[1].title);
		send(n.actions[1].actionIntent);
		assertNull(shown(12));
		long later = app.getSharedPreferences("reminders", 0).getLong("end_later", 0);
		// "Remind me later" stores a time 12 hours from now, allowed one minute of slack for the
		// time the test takes.
		assertTrue(Math.abs(later - now - 12 * 3600 * 1000L) < 60000);
		await(() -> ShadowMobile.counts.contains("m10_dismiss"));
		// Until that time passes, a fresh check shows nothing again.
		AppUtils.checkReminders(app);
		assertNull(shown(12));

		// The content intent starts an activity; building MainActivity from that exact intent is
		// what lets the app count the tap.
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
		await(() -> ShadowMobile.counts.contains("m10_tap"));
		// Twelve hours on it asks again, but not while the app is open.
		app.getSharedPreferences("reminders", 0).edit().putLong("end_later", now - 1).commit();
		AppUtils.checkReminders(app);
		assertNull(shown(12));
		main.pause();
		AppUtils.checkReminders(app);
		assertTrue(shown(12) != null);
	}

	// An engine reached over https is counted at its own host.
	@Test public void countGoesToAnHttpsEngine() throws Exception {
		// Port 0 takes any free port on loopback, and the 5 s timeout makes accept fail the test
		// if no connection arrives.
		try (ServerSocket engine = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			engine.setSoTimeout(5000);
			app.engineResult = "https://127.0.0.1:" + engine.getLocalPort() + "/#t";
			AppUtils.reportShown(app, "m3_shown");
			// Only the TCP connection to that host and port is checked; the socket is closed at
			// once.
			engine.accept().close();
		}
	}

	@Test public void dataReminderWaitsForPermissionAndSettingsAndNotNowClosesIt() throws Exception {
		app.startEngine();
		// 9.5 GiB of 10 GiB is 95% used, enough for the data reminder, with no plan end set.
		account(10 * GIB, 9 * GIB + GIB / 2, 0);
		shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
		AppUtils.checkReminders(app);
		assertNull(shown(11));
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		File settings = new File(new File(app.getFilesDir(), "albatross"), "settings.json");
		settings.getParentFile().mkdirs();
		// The engine's settings file is read on each check; "no_reminders": true suppresses the
		// reminder even with the permission granted.
		Files.write(settings.toPath(), "{\"no_reminders\":true}".getBytes());
		AppUtils.checkReminders(app);
		assertNull(shown(11));
		Files.write(settings.toPath(), "{\"no_reminders\":false}".getBytes());
		AppUtils.checkReminders(app);
		Notification n = shown(11);
		assertEquals("Your data is almost used up", n.extras.getString(Notification.EXTRA_TITLE));
		send(n.actions[1].actionIntent);
		assertNull(shown(11));
		await(() -> ShadowMobile.counts.contains("m3_dismiss"));
		// Shown once per quota.
		AppUtils.checkReminders(app);
		assertNull(shown(11));
	}

	/**
	 * Packs the account into a ConnectionState as pickReminder is given it: quota in rxBytes, used
	 * bytes in txBytes, the reset time in startTime and the expiry in seconds in lastUpdate.
	 */
	static ConnectionState paid(long quota, long used, long resets, long expiresSec) {
		ConnectionState a = new ConnectionState();
		a.connected = true;
		a.rxBytes = quota;
		a.txBytes = used;
		a.startTime = resets;
		a.lastUpdate = expiresSec;
		return a;
	}

	static String pick(ConnectionState a, Counters c, long now) {
		ReminderPrompt p = AppUtils.pickReminder(a, c, now, TimeZone.getTimeZone("GMT+02:00"), false, false);
		return p == null ? null : p.title + "|" + p.body;
	}

	@Test public void pickReminderRules() {
		long now = 1710050400000L; // 2024-03-10 08:00 at GMT+02:00
		long s = now / 1000;
		Counters none = new Counters();
		String today = "Your plan ends today|Renew with a seller to keep connecting.";
		// From 08:00 local, an expiry 15 hours on is 23:00 the same day ("today"), and 17 hours on
		// is 01:00 the next day ("tomorrow").
		assertEquals(today, pick(paid(0, 0, 0, s + 15 * 3600), none, now));
		assertEquals(today.replace("today", "tomorrow"), pick(paid(0, 0, 0, s + 17 * 3600), none, now));
		// 25 hours on is 09:00 the next day, still tomorrow by date, yet nothing is picked, so the
		// limit is on time left; an expiry already past is also skipped.
		assertNull(pick(paid(0, 0, 0, s + 25 * 3600), none, now));
		assertNull(pick(paid(0, 0, 0, s - 60), none, now));
		ConnectionState trial = paid(0, 0, 0, s + 3600);
		trial.running = true;
		// With running set, the same near expiry gives no reminder.
		assertNull(pick(trial, none, now));
		// Shown for this expiry: again only once a "later" time has passed.
		Counters seen = new Counters();
		seen.bytesOut = s + 3600;
		assertNull(pick(paid(0, 0, 0, s + 3600), seen, now));
		seen.timestamp = now + 1;
		assertNull(pick(paid(0, 0, 0, s + 3600), seen, now));
		seen.timestamp = now;
		assertEquals(today, pick(paid(0, 0, 0, s + 3600), seen, now));
		// Data: 95% used, or under 512 MiB left; never below zero; not with resets.
		String data = "Your data is almost used up|";
		// 9.4 GiB used of 10 GiB is 94%, and the 0.6 GiB (about 614 MiB) left is over 512 MiB, so
		// neither data rule is met.
		assertNull(pick(paid(10 * GIB, 9 * GIB + 400 * GIB / 1000, 0, 0), none, now));
		// 3.6 GiB used of 4 GiB leaves 0.4 GiB, under 512 MiB, shown to one decimal.
		assertEquals(data + "0.4 GB of 4 GB left.", pick(paid(4 * GIB, 3 * GIB + 600 * GIB / 1000, 0, 0), none, now));
		// Use over the quota is shown as 0 GB left, not a negative amount.
		assertEquals(data + "0 GB of 4 GB left.", pick(paid(4 * GIB, 5 * GIB, 0, 0), none, now));
		// When both apply, the plan-end reminder is picked over the data reminder.
		assertEquals(today, pick(paid(4 * GIB, 5 * GIB, 0, s + 3600), none, now));
		// A nonzero reset time turns the data reminder off.
		assertNull(pick(paid(4 * GIB, 5 * GIB, 1, 0), none, now));
	}
}
