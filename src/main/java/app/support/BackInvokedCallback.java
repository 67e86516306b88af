/*
 * On a back gesture, runs a page script that calls the page's own albatrossBack handler when it is
 * defined, or yields false otherwise, and hands the result to MoveToBackCallback.
 */
package app.support;

import android.window.OnBackInvokedCallback;

import app.albatross.vpn.MainActivity;

/** Lets the web page handle the back gesture first. */
public final class BackInvokedCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackInvokedCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.webView
                .evaluateJavascript(
                        "window.albatrossBack ? albatrossBack() : false",
                        new MoveToBackCallback(activity));
    }
}
