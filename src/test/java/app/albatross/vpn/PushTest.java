/*
 * Drives PushService with single-extra intents and watches what reaches the stubbed engine through
 * ShadowMobile.pushes. A "servers" push that arrives before the engine runs is kept as a "pending"
 * flag in the "push" preferences and delivered once startEngine runs. Other pushes are dropped,
 * and deleted messages make the client fetch a new token.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import app.albatross.engine.mobile.ShadowMobile;

import com.google.firebase.messaging.FirebaseMessaging;

import core.AppContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	App app;

	@Before public void setUp() {
		Device.reset();
		app = (App) Device.app();
	}

	void push(String key, String value) {
		Device.startService(new Intent(app, PushService.class).putExtra(key, value));
	}

	@Test public void serversPushWaitsForTheEngineThenReachesItAtOnce() throws Exception {
		SharedPreferences pending = app.getSharedPreferences("push", 0);
		push("t", "servers");
		assertEquals(0, ShadowMobile.pushes);
		assertTrue(pending.getBoolean("pending", false));
		app.startEngine();
		// Delivery of the pending push happens off the test thread, so this polls up to 200 times
		// at 20 ms, about four seconds.
		for (int i = 0; i < 200 && ShadowMobile.pushes == 0; i++) Thread.sleep(20);
		assertEquals(1, ShadowMobile.pushes);
		assertFalse(pending.contains("pending"));
		push("t", "servers");
		// With the engine running the push reaches it within startService, with no wait and no
		// pending flag.
		assertEquals(2, ShadowMobile.pushes);
	}

	@Test public void otherPushesAreDroppedAndDeletedMessagesRefreshTheToken() {
		push("t", "news");
		push("message", "servers");
		assertFalse(app.getSharedPreferences("push", 0).contains("pending"));
		// App's start set up the push client and asked for a token.
		FirebaseMessaging messaging = FirebaseMessaging.getInstance(AppContextProvider.getDefault());
		String token = messaging.token;
		// The token has the same 22-character length as a generated installation id.
		assertEquals(22, token.length());
		push("message_type", "deleted_messages");
		assertNotEquals(token, messaging.token);
		assertEquals(0, ShadowMobile.pushes);
	}
}
