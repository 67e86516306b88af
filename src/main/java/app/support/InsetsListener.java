package app.support;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads its view by the system bar insets, so no content sits under the status or navigation bar.
 * kind tells the pages apart: 0 the main web page, 1 a page built in code.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
