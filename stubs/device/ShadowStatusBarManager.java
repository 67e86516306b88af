/*
 * Stand-in for the system's prompt to add a quick settings tile (a Robolectric shadow of
 * StatusBarManager, listed in robolectric.properties): under Robolectric no system UI takes the
 * request, so nothing would ever answer it. The request is kept until the user's answer is given
 * with answer(result), which the system would send: StatusBarManager.TILE_ADD_REQUEST_RESULT_* or
 * an error code.
 */
package device;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(StatusBarManager.class)
public class ShadowStatusBarManager extends org.robolectric.shadows.ShadowStatusBarManager {
	// The tile the app asked to add, while the prompt is shown.
	public static ComponentName requested;
	static Executor executor;
	static Consumer<Integer> callback;

	@Implementation(minSdk = 33)
	protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor,
			Consumer<Integer> callback) {
		requested = tile;
		ShadowStatusBarManager.executor = executor;
		ShadowStatusBarManager.callback = callback;
	}

	// The user's answer to the shown prompt; false when none is shown.
	public static boolean answer(int result) {
		Consumer<Integer> c = callback;
		if (c == null) return false;
		callback = null;
		requested = null;
		executor.execute(() -> c.accept(result));
		return true;
	}

	@Resetter
	public static void reset() {
		org.robolectric.shadows.ShadowStatusBarManager.reset();
		requested = null;
		executor = null;
		callback = null;
	}
}
