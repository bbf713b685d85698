package compat;

import android.view.View;

/** Stand-in for AndroidX's ViewCompat insets listener call. */
public final class InsetsHelper {
    private InsetsHelper() {}

    public static void setInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
