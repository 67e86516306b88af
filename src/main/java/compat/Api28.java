package compat;

import android.view.View;

/** Platform calls from API 28 (P). */
public abstract class Api28 {
    public static void markHeading(View view) {
        view.setAccessibilityHeading(true);
    }
}
