package app.support;

import android.webkit.ValueCallback;

import app.albatross.vpn.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Unless the script answers the string "true", the whole task moves to the background, even when
 * this activity is not its root.
 */
public final class MoveToBackCallback implements ValueCallback
{
    public final MainActivity activity;

    public MoveToBackCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object previousEntry)
    {
        String message = (String) previousEntry;
        WeakReference current = MainActivity.currentActivity;
        if (!"true".equals(message)) {
            activity.moveTaskToBack(true);
        }
    }
}
