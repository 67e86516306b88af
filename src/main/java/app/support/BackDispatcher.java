/*
 * Hands a back callback to the given dispatcher at default priority; one static call that keeps no
 * state.
 */
package app.support;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Back handling on API 33 and up. */
public abstract class BackDispatcher {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
