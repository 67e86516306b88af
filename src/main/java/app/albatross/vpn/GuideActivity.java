/*
 * Builds one help page chosen by the "topic" extra, with a heading, a short intro, numbered step
 * cards and action buttons, always ending with a Done link. The killswitch page varies its intro
 * and steps by Android version. The widget and quick actions pages add their helper buttons only
 * on Android 8.0 and later. Opening it from a what's-new tap also dismisses that notice.
 */
package app.albatross.vpn;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.ActionClickListener;
import app.support.AppUtils;
import app.support.VpnHelpers;

/**
 * Plain-language reference page for platform features that live in system
 * settings, drawn natively as numbered steps.
 */
public final class GuideActivity extends Activity {

    /**
     * Adds one card and puts each step in it as its own text view, numbered from 1 with two spaces
     * after the dot, so steps "A", "B" become "1.  A" and "2.  B". Each step gets 10 dp of padding
     * above and below, and an empty array leaves an empty card.
     */
    public static void addSteps(LinearLayout layout, String... steps) {
        ViewGroup card = VpnHelpers.addCard(layout);
        for (int i = 0; i < steps.length; i++) {
            Context context = layout.getContext();
            TextView step = VpnHelpers.createText(context,
                    (i + 1) + ".  " + steps[i], 15.0F, R.color.n_ink);
            step.setPadding(0, VpnHelpers.dp(layout.getContext(), 10.0F), 0,
                    VpnHelpers.dp(layout.getContext(), 10.0F));
            card.addView(step);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from a What's new notification.
        if (getIntent().getBooleanExtra("whatsnew_tapped", false)) {
            AppUtils.dismissWhatsNew(this);
        }
        String topic = getIntent().getStringExtra("topic");
        // A missing topic becomes "shortcuts", which has no case of its own and so reaches the
        // default quick actions page, as does any unknown topic.
        if (topic == null) topic = "shortcuts";
        LinearLayout page;
        switch (topic) {
            case "killswitch":
                page = VpnHelpers.createPage(this, "Kill switch",
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? "Your phone itself can keep every connection inside Albatross, so your traffic stays protected at every moment, even while the VPN reconnects."
                            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? "This phone can keep Albatross always on and bring it back by itself, so you stay protected."
                                : "Here you can check that Albatross is the VPN in use, so you know your traffic is protected.");
                // The step lists follow the same version cut-offs as the intro. Android 8.0 and
                // later add blocking connections without VPN, 7.x stops at always-on, and older
                // versions only confirm the listing and rely on the app's connect-on-start option.
                String[] vpnSteps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new String[]{"Open the VPN settings (button below).",
                            "Tap the gear next to Albatross.",
                            "Turn on Always-on VPN.",
                            "Turn on Block connections without VPN."}
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? new String[]{"Open the VPN settings (button below).",
                                "Tap the gear next to Albatross.",
                                "Turn on Always-on VPN."}
                            : new String[]{"Open the VPN settings (button below).",
                                "Check that Albatross is listed there.",
                                "In Albatross, turn on Connect when the app starts, so it comes back after a restart."};
                addSteps(page, vpnSteps);
                // The settings button is added on every version, since each step list begins by
                // opening the VPN settings.
                VpnHelpers.addButton(page, "Open VPN settings", new ActionClickListener(this, 1));
                break;
            case "tile":
                page = VpnHelpers.createPage(this, "Quick settings tile",
                        "Connect or disconnect from the panel you swipe down from the top of the screen.");
                addSteps(page,
                        "Swipe down twice from the top of the screen.",
                        "Tap the pencil (Edit).",
                        "Drag the Albatross tile up into your tiles.",
                        "Tap it to connect to your last location; touch and hold it to open the app.");
                break;
            case "widget":
                page = VpnHelpers.createPage(this, "Add the widget",
                        "See your country, time connected and data left on the home screen, and connect with one tap.");
                addSteps(page,
                        "Touch and hold an empty part of your home screen.",
                        "Tap Widgets.",
                        "Find Albatross and pick Albatross status (2x1, stretch it to 4x1) or Albatross button (1x1).",
                        "Drag it where you want it.");
                // Below Android 8.0 only the manual steps are shown, with no button to add the
                // widget.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VpnHelpers.addButton(page, "Add it for me", new ActionClickListener(this, 0));
                }
                break;
            default:
                page = VpnHelpers.createPage(this, "Quick actions",
                        "Touch and hold the Albatross icon on your home screen to see them.");
                addSteps(page,
                        "Connect fastest: the fastest server, anywhere.",
                        "Disconnect.",
                        "Choose location: opens the list of countries.",
                        "Speed test: opens the test and starts it.",
                        "Drag any of them to the home screen to keep it there as its own icon.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VpnHelpers.addButton(page, "Pin Connect fastest to the home screen",
                            new ActionClickListener(this, 2));
                }
                break;
        }
        // Every topic, including the default, ends with the same Done link.
        VpnHelpers.addLinkButton(page, "Done", new ActionClickListener(this, 3));
    }
}
