/*
 * Tests the TV launcher card by registering an in-memory provider under the TvContract authority
 * and reading what the service writes into it. TvProvider keeps rows per first path segment, so
 * channel and preview_program rows sit in separate tables, with ids from one shared counter. Only
 * insert and update change anything; delete does nothing and query returns null. setUp switches
 * the UI mode to television before each test so the service takes its TV path.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** The TV launcher's card (DeviceHelpers.updateTvChannel). */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
	// The TV launcher's store: channels and preview programs by id.
	public static class TvProvider extends ContentProvider {
		/**
		 * Keyed by the first path segment of the URI, such as "channel" or "preview_program";
		 * TreeMaps keep rows in id order.
		 */
		final Map<String, Map<Long, ContentValues>> tables = new TreeMap<>();
		/**
		 * One counter across all tables, so a channel and a program never share an id; the first
		 * row gets 1.
		 */
		long next = 1;

		Map<Long, ContentValues> table(Uri uri) {
			return tables.computeIfAbsent(uri.getPathSegments().get(0), k -> new TreeMap<>());
		}

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			long id = next++;
			// Stores a copy, so later changes to the caller's ContentValues do not alter the
			// stored row.
			table(uri).put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) {
			// The row id comes from the end of the URI; an unknown id, such as a card removed with
			// clear(), changes nothing and reports 0 rows.
			ContentValues row = table(uri).get(ContentUris.parseId(uri));
			if (row == null) return 0;
			row.putAll(values);
			return 1;
		}
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
	}

	TvProvider tv;

	@Before public void setUp() {
		Device.reset();
		shadowOf(Device.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		// "android.media.tv" is the TvContract authority, so the service's launcher writes reach
		// this provider.
		tv = Robolectric.buildContentProvider(TvProvider.class).create("android.media.tv").get();
		ShadowVpnService.setPrepareResult(null);
	}

	ContentValues card() {
		Map<Long, ContentValues> programs = tv.tables.get("preview_program");
		// Exactly one program must exist, so every change of state has to update the card rather
		// than add another.
		assertEquals(1, programs.size());
		return programs.values().iterator().next();
	}

	static Intent target(ContentValues card) throws Exception {
		// The card stores its target as an intent URI, parsed back with the intent scheme.
		return Intent.parseUri(card.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
	}

	// The channel is made once with the app's card, which follows the state: connected opens the
	// app, off connects with the card key; a card the launcher dropped is added again.
	@Test public void cardFollowsTheState() throws Exception {
		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.CONNECT"));
		Device.settle();
		Map<Long, ContentValues> channels = tv.tables.get("channel");
		assertEquals(1, channels.size());
		ContentValues channel = channels.values().iterator().next();
		assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
		assertEquals("Albatross", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
		ContentValues card = card();
		long channelId = channels.keySet().iterator().next();
		assertEquals(channelId, (long) card.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
		assertEquals("Connected: Netherlands", card.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
		assertFalse(target(card).hasExtra("connect"));

		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.DISCONNECT"));
		Device.settle();
		assertEquals(1, tv.tables.get("channel").size());
		card = card();
		assertEquals("Connect Albatross", card.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
		Intent connect = target(card);
		assertTrue(connect.getBooleanExtra("connect", false));
		assertEquals(MainActivity.getCardKey(Device.app()), connect.getStringExtra("key"));

		// Removing the program stands for the launcher dropping the card; reconnecting must add it
		// again while the channel stays single.
		tv.tables.get("preview_program").clear();
		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.CONNECT"));
		Device.settle();
		assertEquals("Connected: Netherlands", card().getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
		assertEquals(1, tv.tables.get("channel").size());
	}
}
