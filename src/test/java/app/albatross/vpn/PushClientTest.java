/*
 * Checks the pieces the push client is built from, one test each. The first test checks the
 * topic-operation queue: how it reads its comma-separated list from SharedPreferences and how it
 * writes that list back through a one-thread executor. The second test checks installation ids,
 * the lifetime rule for tokens, and two handlers. The forwarder passes on tokens that pass the
 * validator, and the status listener passes on the id for a final status only.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import a0.ConfigStore;

import app.support.PushQueue;

import g1.FidGenerator;
import g1.StatusResultListener;
import g1.TokenResult;
import g1.TokenResultForwarder;
import g1.TokenValidator;

import h1.TokenResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import q0.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	static final String KEY = "topic_operation_queue";

	@Test public void topicQueueIsRestoredFromAndWrittenBackToPreferences() throws Exception {
		SharedPreferences prefs = Device.app().getSharedPreferences("topics", 0);
		// The stored list is items each followed by ",", with an empty item between them; restore
		// puts "S!a" first, and the written list below no longer holds the empty item.
		prefs.edit().putString(KEY, "S!a,,U!b,").commit();
		ScheduledThreadPoolExecutor writer = new ScheduledThreadPoolExecutor(1);
		PushQueue queue = PushQueue.restore(prefs, writer);
		assertEquals("S!a", queue.peekItem());
		// An item holding the separator, or an empty item, is refused with false because it could
		// not be split back out of the stored list.
		assertFalse(queue.enqueue("S!c,d"));
		assertFalse(queue.enqueue(""));
		assertTrue(queue.enqueue("S!c"));
		assertTrue(queue.removeItem("S!a"));
		assertFalse(queue.removeItem("S!z"));
		// Writes run on the executor, so it is shut down and drained before the preferences are
		// read; otherwise the value could still be the old list.
		writer.shutdown();
		assertTrue(writer.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals("U!b,S!c,", prefs.getString(KEY, null));
		// The written list restores with "U!b" at its head, since "S!a" was removed and "S!c" went
		// to the end.
		assertEquals("U!b", PushQueue.restore(prefs, writer).peekItem());
		// A value without the separator was not written by the queue and is not restored.
		prefs.edit().putString(KEY, "S!a").commit();
		assertNull(PushQueue.restore(prefs, writer).peekItem());
	}

	@Test public void installationIdsAndTokenHandlers() {
		Set<String> ids = new HashSet<>();
		// Each of the 64 ids must be 22 characters, start with c to f and use only URL-safe base64
		// characters; the set size below proves no two repeat.
		for (int i = 0; i < 64; i++) {
			String id = FidGenerator.generateFid();
			assertTrue(id, id.matches("[c-f][A-Za-z0-9_-]{21}"));
			ids.add(id);
		}
		assertEquals(64, ids.size());

		// Tokens pass on only while they have over an hour to live; ids only with a final status.
		long now = System.currentTimeMillis() / 1000;
		TokenValidator validator = new TokenValidator(new ConfigStore());
		// 7200 s to live, created 3500 s ago, leaves 3700 s, over the hour, so it passes; created
		// 3700 s ago leaves 3500 s and fails, as does an empty token.
		TokenResponse live = new TokenResponse(4, "fid", "tok", 7200, now - 3500);
		assertFalse(validator.isExpired(live));
		assertTrue(validator.isExpired(new TokenResponse(4, "fid", "tok", 7200, now - 3700)));
		assertTrue(validator.isExpired(new TokenResponse(4, "fid", "", 7200, now)));

		ResultCallback got = new ResultCallback();
		TokenResultForwarder forwarder = new TokenResultForwarder(validator, got);
		// Status 3 is refused even with a good lifetime, and a token made now with 3500 s to live
		// is under the hour, so neither reaches the callback.
		assertFalse(forwarder.handleToken(new TokenResponse(3, "fid", "tok", 7200, now)));
		assertFalse(forwarder.handleToken(new TokenResponse(4, "fid", "tok", 3500, now)));
		assertNull(got.result);
		assertTrue(forwarder.handleToken(live));
		assertEquals(now - 3500, ((TokenResult) got.result).createdAtSeconds);
		ResultCallback failed = new ResultCallback();
		Exception e = new Exception("offline");
		// A failure is always passed on, with the same exception object.
		assertTrue(new TokenResultForwarder(validator, failed).handleError(e));
		assertSame(e, failed.exception);

		// Only statuses 3, 4 and 5 finish the listener with that status's id; the others return
		// false and leave the result null, and an error is never taken by this listener.
		for (int status = 1; status <= 6; status++) {
			ResultCallback id = new ResultCallback();
			StatusResultListener listener = new StatusResultListener(id);
			boolean done = status >= 3 && status <= 5;
			assertEquals(done, listener.handleToken(new TokenResponse(status, "fid" + status, null, 0, 0)));
			assertEquals(done ? "fid" + status : null, id.result);
			assertFalse(listener.handleError(e));
		}
	}
}
