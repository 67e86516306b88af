package app.support;

import android.webkit.ValueCallback;

import app.albatross.vpn.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Any result other than the string "true", null included, posts a ScriptRetry after 500 ms, but
 * only while attempt is below 10.
 */
public final class JsResultRetry implements ValueCallback
{
    public final MainActivity activity;
    public final int attempt;
    public final String script;
    public final boolean flag;

    public JsResultRetry(int attempt, MainActivity activity, String script, boolean flag)
    {
        this.activity = activity;
        this.attempt = attempt;
        this.script = script;
        this.flag = flag;
    }

    @Override
    public final void onReceiveValue(Object result)
    {
        String message = (String) result;
        WeakReference current = MainActivity.currentActivity;
        if (!"true".equals(message)) {
            int attempt = this.attempt;
            if (attempt < 10) {
                activity.webView.postDelayed(
                        new ScriptRetry(attempt, activity, script, flag),
                        500L);
            }
        }
    }
}
