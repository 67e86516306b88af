/*
 * Checks the result of an evaluated script and, unless it is exactly the string "true", schedules
 * a ScriptRetry on the web view 500 ms later with the same attempt, script and start flag; once
 * attempt reaches 10, nothing more is scheduled.
 */
package app.support;

import android.webkit.ValueCallback;

import app.albatross.vpn.MainActivity;

public final class JsResultRetry implements ValueCallback
{
    public final MainActivity activity;
    public final int attempt;
    public final String script;
    public final boolean start;

    public JsResultRetry(int attempt, MainActivity activity, String script, boolean start)
    {
        this.activity = activity;
        this.attempt = attempt;
        this.script = script;
        this.start = start;
    }

    @Override
    public final void onReceiveValue(Object result)
    {
        if (!"true".equals(result)) {
            if (attempt < 10) {
                activity.webView.postDelayed(
                        new ScriptRetry(attempt, activity, script, start),
                        500L);
            }
        }
    }
}
