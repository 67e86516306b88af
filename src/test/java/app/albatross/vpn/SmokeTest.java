package app.albatross.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Before public void setUp() { Device.reset(); }

	@Test public void mainLoadsPage() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.settle();
		String url = shadowOf(a.webView).getLastLoadedUrl();
		System.out.println("loaded " + url);
		assertTrue(url.startsWith("http://127.0.0.1:"));
	}
}
