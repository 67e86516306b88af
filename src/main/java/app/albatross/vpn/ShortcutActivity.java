/*
 * Turns shortcut actions into work. Connect actions build a CONNECT or TOGGLE intent for
 * TunnelService, DISCONNECT stops it, and the other actions show a pause chooser, request a widget
 * or tile, or open MainActivity at a view. connectWithPermission keeps the service intent in
 * pendingIntent while the VPN consent screen is shown, and onActivityResult starts it once consent
 * is given. The pause and tile paths leave finishing to their listeners; every other path finishes
 * here.
 */
package app.albatross.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.support.AppUtils;
import app.support.DeviceHelpers;
import app.support.DialogChoiceListener;
import app.support.VpnHelpers;
import app.support.ShortcutTask;
import app.support.ShortcutDismissListener;
import app.support.ServerInfo;

public final class ShortcutActivity extends Activity {
    /**
     * Holds the connect intent while VPN consent is pending; only connectWithPermission sets it,
     * and onActivityResult reads it.
     */
    public Intent pendingIntent;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent received = getIntent();
        String action = received.getAction();
        if (received.getBooleanExtra("whatsnew_tapped", false)) {
            AppUtils.dismissWhatsNew(this);
        }
        // An intent with no action has nothing to dispatch, so the activity closes at once.
        if (action == null) { finish(); return; }

        switch (action) {
            case "app.albatross.vpn.sc.CONNECT_LAST":
                connectWithPermission(new Intent("app.albatross.vpn.CONNECT")
                        .putExtra("last", true));
                break;
            case "app.albatross.vpn.sc.FASTEST":
                // This differs from CONNECT_LAST only in its extras: an empty "country" and "last"
                // set to false.
                connectWithPermission(new Intent("app.albatross.vpn.CONNECT")
                        .putExtra("country", "")
                        .putExtra("last", false));
                break;
            case "app.albatross.vpn.sc.PAUSE": {
                // Indexes 0 to 2 hold the first three intervals, 3 is reconnect now and 4 is stay
                // off; the chosen index goes to DialogChoiceListener with code 2.
                String[] options = new String[5];
                for (int i = 0; i < 3; i++) {
                    options[i] = "Pause for " + VpnHelpers.formatMinutes(VpnHelpers.intervals[i]);
                }
                options[3] = getString(R.string.reconnect_now);
                options[4] = getString(R.string.stay_off);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pause_title)
                        .setItems(options, new DialogChoiceListener(this, 2))
                        .setOnDismissListener(new ShortcutDismissListener(this))
                        .show();
                break;
            }
            case "app.albatross.vpn.sc.CONNECT":
                connectWithPermission(new Intent("app.albatross.vpn.CONNECT")
                        .putExtra("country", getIntent().getStringExtra("country"))
                        .putExtra("last", false));
                break;
            case "app.albatross.vpn.sc.TOGGLE": connectWithPermission(new Intent("app.albatross.vpn.TOGGLE")); break;
            case "app.albatross.vpn.sc.PIN_WIDGET":
                // If the widget pin request is refused, the widget guide opens instead.
                if (!DeviceHelpers.requestPinWidget(this)) {
                    startActivity(new Intent(this, GuideActivity.class).putExtra("topic", "widget"));
                }
                finish();
                break;
            case "app.albatross.vpn.sc.ADD_TILE":
                DeviceHelpers.requestTile(this,
                        new ShortcutTask(this, 0),
                        new ShortcutTask(this, 1));
                break;
            case "app.albatross.vpn.sc.LOCATIONS": {
                // LOCATIONS opens with "start" false, while SPEED below opens with "start" true.
                startActivity(MainActivity.openIntent(this)
                        .putExtra("view", "locations")
                        .putExtra("start", false));
                finish();
                break;
            }
            case "app.albatross.vpn.sc.SPEED":
                startActivity(MainActivity.openIntent(this)
                        .putExtra("view", "speed")
                        .putExtra("start", true));
                finish();
                break;
            case "app.albatross.vpn.sc.DISCONNECT":
                ServerInfo state = TunnelService.currentStateOf(this);
                // The disconnect is sent when the tunnel is active or a pause is set; otherwise
                // only a toast appears.
                if (state.isActive() || VpnHelpers.isPaused(this)) {
                    TunnelService.startSafely(this, new Intent("app.albatross.vpn.DISCONNECT"));
                } else {
                    Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                }
                finish();
                break;
            default: finish();
        }
    }

    public final void connectWithPermission(Intent intent) {
        // A non-null result is the consent screen that must be shown first; with null, the service
        // intent is started at once.
        Intent grant = DeviceHelpers.prepareVpn(this);
        if (grant != null) {
            pendingIntent = intent;
            // Request code 1 is the one onActivityResult checks.
            try { startActivityForResult(grant, 1); }
            catch (Exception none) {
                // No consent screen to show: tell the user and leave.
                Toast.makeText(this, R.string.vpn_no_prompt, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            if (!TunnelService.startSafely(this, intent)) {
                Toast.makeText(this, R.string.start_failed, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The consent outcome is recorded whether it was granted or refused.
        if (request == 1) DeviceHelpers.setVpnAllowed(this, result == RESULT_OK);
        if (request == 1 && result == RESULT_OK && pendingIntent != null) {
            TunnelService.startSafely(this, pendingIntent);
        } else if (request == 1) {
            Toast.makeText(this, R.string.vpn_denied, Toast.LENGTH_LONG).show();
        }
        // The activity finishes after any result, including other request codes.
        finish();
    }

}
