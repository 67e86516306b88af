/*
 * Tests ApkProvider, which serves the downloaded update and the installed package, and the install
 * status receiver. The first test writes a fake package, lets the engine's installUpdate start the
 * installer view, and then reads the file back through the content resolver, checking its type,
 * contents, name and size along with every refused mode and name. The second sends three status
 * broadcasts and expects exactly one confirmation activity.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.albatross.engine.mobile.ShadowMobile;
import app.support.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	App app;
	ContentResolver resolver;

	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
		resolver = app.getContentResolver();
	}

	/**
	 * Opens a read descriptor through the resolver and reads the whole file.
	 */
	byte[] read(Uri uri) throws Exception {
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
				FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
			return in.readAllBytes();
		}
	}

	/**
	 * The provider refuses by throwing FileNotFoundException from openFileDescriptor.
	 */
	void refused(Uri uri, String mode) {
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, mode));
	}

	@Test public void installerOpensTheUpdateThroughTheProvider() throws Exception {
		// Before any download the update URI cannot be read.
		refused(ApkProvider.updateUri, "r");
		File apk = new File(app.getCacheDir(), "dl.apk");
		byte[] body = "an update package".getBytes();
		Files.write(apk.toPath(), body);
		app.startEngine();
		// installUpdate gets the path together with the body's SHA-256 as hex.
		String sha = AppUtils.toHex(MessageDigest.getInstance("SHA-256").digest(body));
		ShadowMobile.platform().installUpdate(apk.getPath(), sha);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(ApkProvider.updateUri, view.getData());
		assertEquals(ApkProvider.MIME, resolver.getType(view.getData()));
		assertArrayEquals(body, read(view.getData()));
		try (Cursor c = resolver.query(view.getData(), null, null, null, null)) {
			c.moveToFirst();
			assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(body.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		// The installed package too, read-only; no other names.
		File installed = new File(app.getApplicationInfo().sourceDir);
		// appUri serves the bytes of the installed package file from sourceDir.
		assertArrayEquals(Files.readAllBytes(installed.toPath()), read(ApkProvider.appUri));
		refused(ApkProvider.appUri, "rw");
		refused(ApkProvider.updateUri, "w");
		Uri other = Uri.parse("content://" + ApkProvider.AUTHORITY + "/settings.json");
		refused(other, "r");
		// A name the provider does not serve gives an empty cursor rather than null.
		try (Cursor c = resolver.query(other, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test public void installerStatusStartsTheConfirmationItAsksFor() {
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// Success with a confirm intent, pending with one, then pending without one: only the
		// pending broadcast that carries an intent starts an activity.
		int[] statuses = {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_PENDING_USER_ACTION};
		for (int status : statuses) {
			app.sendBroadcast(new Intent(app, Installer$Status.class)
					.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
		}
		app.sendBroadcast(new Intent(app, Installer$Status.class)
				.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(confirm.getAction(), started.getAction());
		// Started from a receiver, the confirmation needs FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
