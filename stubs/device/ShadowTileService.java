/*
 * Stand-in for the device's quick settings panel (a Robolectric shadow of TileService, listed in
 * robolectric.properties): under Robolectric no system UI binds the tile, so the calls that reach
 * it would find no service. An activity started from the tile sends its pending intent, and the
 * lock screen can be made secure (Robolectric's own shadow keeps the tile and the locked flag).
 */
package device;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TileService.class)
public class ShadowTileService extends org.robolectric.shadows.ShadowTileService {
	private boolean secure;

	@Implementation
	protected void startActivityAndCollapse(PendingIntent pendingIntent) {
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
}
