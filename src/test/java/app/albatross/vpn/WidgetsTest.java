/*
 * Tests the two home screen widget providers under Robolectric by placing widgets through the
 * shadow AppWidgetManager and reading back the views each one renders. The tunnel is driven the
 * way a user would drive it: a widget tap, ShortcutActivity, a start of TunnelService, then
 * Device.settle(). The widget views are checked again after each step. The engine stub in these
 * tests takes its figures from System properties, so any property a test sets must be cleared in
 * tearDown.
 */
package app.albatross.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The home screen widgets (Widgets$Crown, Widgets$Status). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Taken fresh in setUp for Device.app(), so each test creates and reads its own widgets
	 * through this manager's shadow.
	 */
	AppWidgetManager mgr;

	@Before public void setUp() {
		Device.reset();
		mgr = AppWidgetManager.getInstance(Device.app());
	}

	@After public void tearDown() {
		// sizeClasses sets this property, and the engine stub's glance() reads it on every update;
		// a leftover value would add a data-left line to widgets in later tests.
		System.clearProperty("albatross.engine.dataLeft");
	}

	View view(int id, int viewId) {
		// Looks the view up in the layout that the shadow manager holds for widget id, which is
		// redrawn whenever the provider sends a new update.
		return shadowOf(mgr).getViewFor(id).findViewById(viewId);
	}

	String text(int id, int viewId) {
		View v = view(id, viewId);
		// A hidden view gives null rather than its stale text, so an assertion on a GONE row fails
		// instead of passing. viewId must name a TextView, or the cast throws.
		return v.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) v).getText()) : null;
	}

	// A status widget placed at a size: what the launcher reports, then the update it sends.
	int status(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		int id = shadowOf(mgr).createWidget(Widgets$Status.class, R.layout.widget_status);
		Bundle o = new Bundle();
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		// The options are stored on the manager as well, because the size class has to last
		// through the updates that follow a state change (narrow stays narrow after the connection
		// in sizeClasses).
		mgr.updateAppWidgetOptions(id, o);
		// Calls the provider's callback directly with the same bundle, as a launcher resize would,
		// so the layout for this size is rendered now.
		new Widgets$Status().onAppWidgetOptionsChanged(Device.app(), mgr, id, o);
		return id;
	}

	// Placed widgets show the state; a tap asks for consent through the app, then connects; they
	// follow the connection, and a tap on the connected widget turns it off.
	@Test public void widgetsFollowTheTunnel() {
		int crown = shadowOf(mgr).createWidget(Widgets$Crown.class, R.layout.widget_crown);
		int status = shadowOf(mgr).createWidget(Widgets$Status.class, R.layout.widget_status);
		// No options have been set yet, so both widgets render at their default size, in the off
		// state.
		assertEquals("Off", text(crown, R.id.w_state));
		assertEquals("Not connected", text(status, R.id.w_state));
		assertEquals("Tap to connect", text(status, R.id.w_title));

		// A tap does not connect in place. It opens ShortcutActivity with the CONNECT_LAST action,
		// so that VPN consent can be asked inside the app.
		view(crown, R.id.w_root).performClick();
		Intent open = ShortcutsTest.nextActivity();
		assertEquals("app.albatross.vpn.sc.CONNECT_LAST", open.getAction());
		// Robolectric's VpnService.prepare() returns this value, and null means consent is already
		// given, so the activity can go on to connect.
		ShadowVpnService.setPrepareResult(null);
		Robolectric.buildActivity(ShortcutActivity.class, open).setup();
		Device.settle();
		// NL here is the engine stub's default fastest location, because no target was chosen.
		assertEquals("\uD83C\uDDF3\uD83C\uDDF1 NL", text(crown, R.id.w_state));
		assertEquals("Connected", text(status, R.id.w_state));
		assertEquals("\uD83C\uDDF3\uD83C\uDDF1", text(status, R.id.w_flag));
		assertEquals("Netherlands", text(status, R.id.w_title));
		// A widget placed while the tunnel is already up shows the connected state at once, not
		// only the widgets that were updated by the change.
		int placed = shadowOf(mgr).createWidget(Widgets$Crown.class, R.layout.widget_crown);
		assertEquals("\uD83C\uDDF3\uD83C\uDDF1 NL", text(placed, R.id.w_state));

		view(status, R.id.w_info).performClick();
		assertEquals(MainActivity.class.getName(), ShortcutsTest.nextActivity().getComponent().getClassName());
		// The button does not change the view itself; it starts the service with TOGGLE, and only
		// after Device.settle() do both widgets show off.
		view(status, R.id.w_button).performClick();
		assertEquals("app.albatross.vpn.TOGGLE", shadowOf(Device.app()).peekNextStartedService().getAction());
		Device.settle();
		assertEquals("Off", text(crown, R.id.w_state));
		assertEquals("Not connected", text(status, R.id.w_state));
	}

	// The size classes: narrow shows one line (the action while off), normal adds the state row,
	// wide and tall add the data left and a button; narrow wins over tall, and a landscape
	// launcher is measured by its widest and lowest size.
	@Test public void sizeClasses() {
		// Widths 150 and 180 are narrow, 250 is normal and 340 is wide. A height of 200 makes a
		// widget tall, but narrowTall at width 180 still loses its state row, so the width check
		// wins.
		int narrow = status(150, 150, 100, 100), normal = status(250, 250, 100, 100), wide = status(340, 340, 100, 100),
				tall = status(250, 250, 200, 200), narrowTall = status(180, 180, 200, 200);
		// While off, the narrow widget's single line is the action itself, and the normal widget
		// asks for a tap instead.
		assertEquals("Connect", text(narrow, R.id.w_title));
		assertEquals(View.GONE, view(narrow, R.id.w_state_row).getVisibility());
		assertEquals("Tap to connect", text(normal, R.id.w_title));

		// 12L << 30 is 12,884,901,888 bytes, which the widget shows as "12 GB left".
		System.setProperty("albatross.engine.dataLeft", String.valueOf(12L << 30));
		ShadowVpnService.setPrepareResult(null);
		// Connects through the service directly, not through a widget, so that only the rendering
		// is under test here.
		TunnelService.startSafely(Device.app(), new Intent("app.albatross.vpn.CONNECT"));
		Device.settle();
		assertEquals("\uD83C\uDDF3\uD83C\uDDF1 NL", text(narrow, R.id.w_title));
		assertEquals(View.GONE, view(narrow, R.id.w_side).getVisibility());
		assertEquals("Netherlands", text(normal, R.id.w_title));
		assertEquals(View.GONE, view(normal, R.id.w_side).getVisibility());
		// Both wide and tall get the data-left line and the call to action, which reads Disconnect
		// while connected.
		for (int id : new int[] {wide, tall}) {
			assertEquals("12 GB left", text(id, R.id.w_left));
			assertEquals("Disconnect", text(id, R.id.w_cta));
		}
		// Wide keeps the title to one line, and tall allows two.
		assertEquals(1, ((TextView) view(wide, R.id.w_title)).getMaxLines());
		assertEquals(2, ((TextView) view(tall, R.id.w_title)).getMaxLines());
		assertEquals(View.GONE, view(narrowTall, R.id.w_state_row).getVisibility());

		RuntimeEnvironment.setQualifiers("+land");
		// In landscape the launcher's max width (340) and min height (100) count, so this bundle
		// is wide and not tall. In portrait, 150 × 200 would be narrow.
		int land = status(150, 340, 100, 200);
		assertEquals("12 GB left", text(land, R.id.w_left));
		assertEquals(1, ((TextView) view(land, R.id.w_title)).getMaxLines());
	}
}
