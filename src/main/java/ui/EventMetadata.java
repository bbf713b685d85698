/*
 * Pads the view by the system-window insets on all four sides and returns the same insets
 * unconsumed, so views further down still receive them.
 */
package ui;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener of both screens (22: dispatch, 23: driver). The window draws behind the system
 * bars, so the view is padded by their insets to keep its content clear of them.
 */
public final class EventMetadata implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public EventMetadata(int mode) {
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Replaces any earlier padding each time insets are applied.
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
