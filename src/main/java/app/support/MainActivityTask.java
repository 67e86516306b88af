/*
 * Runs main activity work chosen by type: 0 starts the engine, ignoring failures, then reports the
 * screen as shown; any other type records origin's scheme-and-host prefix as the allowed origin
 * and loads origin into the web view.
 */
package app.support;

import android.webkit.WebView;

import app.albatross.vpn.App;
import app.albatross.vpn.MainActivity;

/**
 * Tasks for the main activity: starting the engine or loading a page.
 */
public final class MainActivityTask implements Runnable {

    public final int type;
    public final MainActivity activity;
    public final String origin;

    public MainActivityTask(MainActivity activity, String origin, int type) {
        this.type = type;
        this.activity = activity;
        this.origin = origin;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                // start the engine
                try {
                    ((App) activity.getApplication()).startEngine();
                } catch (Exception e) {
                    // ignore
                }
                AppUtils.reportShown(activity, origin);

                break;
            default:
                activity.allowedOrigin = origin.substring(0, origin.indexOf('/', 8));
                WebView webView = activity.webView;
                String url1 = origin;
                if (activity.useFocus) {
                    final int hash = url1.indexOf('#');
                    if (hash < 0) {
                        url1 = url1 + "?tv=1";
                    } else {
                        url1 = url1.substring(0, hash) + "?tv=1" + url1.substring(hash);
                    }
                }

                webView.loadUrl(url1);

                break;
        }
    }

}
