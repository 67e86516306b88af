/*
 * Sends the activity's task to the background whenever the evaluated script's result is anything
 * other than the exact string "true", such as "false" or "null".
 */
package app.support;

import android.webkit.ValueCallback;

import app.albatross.vpn.MainActivity;

public final class MoveToBackCallback implements ValueCallback
{
    public final MainActivity activity;

    public MoveToBackCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object result)
    {
        if (!"true".equals(result)) {
            activity.moveTaskToBack(true);
        }
    }
}
