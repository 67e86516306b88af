/*
 * Builds a settings screen in code. Three switches reflect booleans in the "rules" preferences. A
 * card lists the trusted Wi-Fi names, a pause row appears only while the tunnel is active or in
 * state 3, and link buttons pass numbered codes to RulesClickListener. trustedList is the shared
 * card that refreshTrustedList rebuilds, and trustCurrentWifi adds the current SSID to the
 * "trusted" set and then rebuilds it. When Location permission is missing, trustCurrentWifi shows
 * a dialog instead; a granted permission result for request code 1 calls it again.
 */
package app.albatross.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.AppUtils;
import app.support.DialogChoiceListener;
import app.support.PauseClickListener;
import app.support.RulesClickListener;
import app.support.VpnHelpers;
import app.support.RulesSwitchListener;
import app.support.TrustedAppRemover;
import app.support.ServerInfo;

import java.util.HashSet;
import java.util.TreeSet;

// The Auto screen: the rule switches, the trusted Wi-Fi list and the pause.
public final class RulesActivity extends Activity {
    /**
     * The card that holds the trusted rows; it stays null until onCreate assigns it, which is why
     * onResume checks for null.
     */
    public LinearLayout trustedList;

    /**
     * The system exemption prompt opens only when PowerManager is available and the package is not
     * already exempt; a failure to start the prompt is ignored.
     */
    public final void requestIgnoreBatteryOptimizations() {
        PowerManager power = getSystemService(PowerManager.class);
        if (power != null && !power.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
        }
    }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Opening from the what's-new tap clears that notice before the page is built.
        if (getIntent().getBooleanExtra("whatsnew_tapped", false)) {
            AppUtils.dismissWhatsNew(this);
        }
        LinearLayout page = VpnHelpers.createPage(this, "Auto-connect",
                "Albatross can connect by itself when you need it, and stay off where you trust the network.");

        VpnHelpers.addHeader(page, "Connect by itself");
        LinearLayout card = VpnHelpers.addCard(page);
        // Codes 0, 1 and 2 tell RulesSwitchListener which rule a switch controls; the starting
        // states come from the keys "wifi", "mobile" and "boot", and each defaults to off.
        VpnHelpers.addSwitch(card, "On Wi-Fi you have not trusted", "Cafes, hotels, airports",
                getSharedPreferences("rules", MODE_PRIVATE).getBoolean("wifi", false),
                new RulesSwitchListener(this, 0));
        VpnHelpers.addDivider(card);
        VpnHelpers.addSwitch(card, "On mobile data", null,
                getSharedPreferences("rules", MODE_PRIVATE).getBoolean("mobile", false),
                new RulesSwitchListener(this, 1));
        VpnHelpers.addDivider(card);
        VpnHelpers.addSwitch(card, "When the phone starts", "Always-on VPN, if you turned it on, goes first",
                getSharedPreferences("rules", MODE_PRIVATE).getBoolean("boot", false),
                new RulesSwitchListener(this, 2));

        VpnHelpers.addHeader(page, "Trusted Wi-Fi");
        TextView trustHelp = VpnHelpers.createText(this,
                "On these networks the rule above stays off. Your phone shows the app a Wi-Fi's "
                        + "name with Location access, while Albatross is open. So once a network is "
                        + "listed here, the rule connects by itself only while the app is open; "
                        + "with none listed it connects on every Wi-Fi, open or not.",
                13, R.color.muted);
        trustHelp.setPadding(VpnHelpers.dp(this, 4), 0, 0, VpnHelpers.dp(this, 8));
        page.addView(trustHelp);

        // trustedList must be assigned before refreshTrustedList runs, because that method clears
        // and fills it.
        trustedList = VpnHelpers.addCard(page);
        refreshTrustedList();
        VpnHelpers.addButton(page, "Trust the Wi-Fi I am on", new RulesClickListener(this, 1));

        ServerInfo state = TunnelService.currentStateOf(this);
        if (state.isActive() || state.state == 3) {
            VpnHelpers.addHeader(page, "Pause");
            LinearLayout pauseRow = new LinearLayout(this);
            // Takes the first three entries of VpnHelpers.intervals. Width 0 with weight 1 splits
            // the row evenly among the buttons.
            for (int i = 0; i < 3; i++) {
                int minutes = VpnHelpers.intervals[i];
                final Button pauseButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
                pauseButton.setText(VpnHelpers.formatMinutes(minutes));
                pauseButton.setAllCaps(false);
                pauseButton.setTextColor(getColor(R.color.link));
                pauseButton.setContentDescription("Pause for " + VpnHelpers.formatMinutes(minutes));
                // Each button's listener gets its own minute value, so a tap pauses for that
                // button's interval.
                pauseButton.setOnClickListener(new PauseClickListener(this, minutes));
                pauseRow.addView(pauseButton, new LinearLayout.LayoutParams(
                        0, VpnHelpers.dp(this, 48), 1));
            }
            page.addView(pauseRow);
        }

        VpnHelpers.addHeader(page, "Protection");
        VpnHelpers.addLinkButton(page, "Kill switch: no internet without the VPN",
                new RulesClickListener(this, 2));
        VpnHelpers.addLinkButton(page, "Apps that use the VPN (split tunnelling)",
                new RulesClickListener(this, 3));

        VpnHelpers.addHeader(page, "Home screen and quick settings");
        VpnHelpers.addLinkButton(page, "Add the widget", new RulesClickListener(this, 4));
        VpnHelpers.addLinkButton(page, "Add the quick settings tile", new RulesClickListener(this, 5));
        VpnHelpers.addLinkButton(page, "Quick actions on the icon", new RulesClickListener(this, 0));
    }

    public final void refreshTrustedList() {
        trustedList.removeAllViews();
        // Copying into a TreeSet sorts the names in case-sensitive String order and drops
        // duplicates; for example, "Office", "Home" and "alpha" show as "Home", "Office", "alpha".
        TreeSet<String> names = new TreeSet<>(VpnHelpers.getTrustedNetworks(this));
        // With no names, a single muted line replaces the rows and the method returns early.
        if (names.isEmpty()) {
            TextView none = VpnHelpers.createText(this, "None yet: every Wi-Fi counts as untrusted.", 15, R.color.muted);
            none.setPadding(0, VpnHelpers.dp(this, 14), 0, VpnHelpers.dp(this, 14));
            trustedList.addView(none);
            return;
        }
        // A divider goes before every row except the first, so three names get two dividers.
        boolean first = true;
        for (final String name : names) {
            if (!first) VpnHelpers.addDivider(trustedList);
            first = false;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 lets the name take the spare width, which pushes the Remove
            // button to the end of the row.
            row.addView(VpnHelpers.createText(this, name, 15, R.color.n_ink),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(this, null, android.R.attr.borderlessButtonStyle);
            remove.setText("Remove");
            remove.setAllCaps(false);
            remove.setTextColor(getColor(R.color.link));
            remove.setContentDescription("Stop trusting " + name);
            // The listener keeps the exact name, so a tap removes that network only.
            remove.setOnClickListener(new TrustedAppRemover(this, name));
            row.addView(remove);
            trustedList.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, VpnHelpers.dp(this, 52)));
        }
    }

    public final void trustCurrentWifi() {
        // Reading the SSID needs fine Location, so without it the dialog explains why and the
        // method stops.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("See the Wi-Fi's name")
                    .setMessage("Your phone shows an app the name of your Wi-Fi with Location access. "
                            + "Albatross reads the name and nothing else, and keeps it on this phone.")
                    .setPositiveButton("Continue", new DialogChoiceListener(this, 1))
                    .setNegativeButton("Not now", null).show();
            return;
        }
        String name = VpnHelpers.getCurrentSsid(this);
        // A null SSID means the name could not be read, so nothing is saved.
        if (name == null) {
            Toast.makeText(this, "Connect to the Wi-Fi first (and turn Location on).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Adding a name that is already trusted leaves the set unchanged, but it is still saved
        // and the list is rebuilt.
        HashSet<String> set = VpnHelpers.getTrustedNetworks(this);
        set.add(name);
        // A new HashSet is passed to putStringSet, so the stored set is not the instance that was
        // just edited.
        getSharedPreferences("rules", MODE_PRIVATE).edit()
                .putStringSet("trusted", new HashSet<>(set)).apply();
        refreshTrustedList();
    }

    @Override public final void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // An empty results array, as with a cancelled request, is ignored like a denial.
        if (request == 1 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) trustCurrentWifi();
    }

    /**
     * onResume also runs right after onCreate, so the first display rebuilds the list a second
     * time; on later resumes it picks up changes made while the screen was hidden.
     */
    @Override public final void onResume() {
        super.onResume();
        // Refresh the list once the screen is built.
        if (trustedList != null) refreshTrustedList();
    }
}
