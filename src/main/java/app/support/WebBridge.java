/*
 * Exposes a few methods to page JavaScript through @JavascriptInterface, each working through the
 * MainActivity it holds. Page preferences live in the private "page" file: setPref and getPref
 * accept only keys that AppUtils.isValidId approves, and setPref stores values of at most 4096
 * characters. Because these methods are called off the UI thread, open and signedIn post their
 * work with runOnUiThread as BackgroundJob kind 3 and DispatchTask kind 2.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.albatross.vpn.AppsActivity;
import app.albatross.vpn.MainActivity;
import app.albatross.vpn.RulesActivity;
import app.albatross.vpn.TunnelService;

public final class WebBridge
{
    public final MainActivity activity;

    public WebBridge(MainActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public int cover()
    {
        return TunnelService.connectionMode;
    }

    @JavascriptInterface
    public String getPref(String key)
    {
        if (!AppUtils.isValidId(key)) return "";
        return activity.getSharedPreferences("page", Context.MODE_PRIVATE).getString(key, "");
    }

    @JavascriptInterface
    public void open(String kind)
    {
        // Null and unrecognised kinds return without doing anything; only "apps" and "rules" open
        // a screen.
        if (kind == null) {
            kind = "";
        }
        Class<?> activityClass;
        if (kind.equals("apps")) {
            activityClass = AppsActivity.class;
        } else if (kind.equals("rules")) {
            activityClass = RulesActivity.class;
        } else {
            return;
        }
        MainActivity owner = activity;
        BackgroundJob action = new BackgroundJob(this, activityClass, 3);
        owner.runOnUiThread(action);
    }

    @JavascriptInterface
    public void setPref(String key, String value)
    {
        if (AppUtils.isValidId(key) && value != null && value.length() <= 4096) {
            activity.getSharedPreferences("page", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    @JavascriptInterface
    public void signedIn()
    {
        // Below API 26 the call returns at once, since AutofillManager is not available there.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        DispatchTask action = new DispatchTask(2, this);
        activity.runOnUiThread(action);
    }
}
