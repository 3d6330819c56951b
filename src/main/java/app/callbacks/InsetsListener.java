/*
 * Pads the view it is set on by the window insets and returns the insets unchanged. Kind 0 uses
 * the system bars (status and navigation bar); kind 1 also adds the soft keyboard, so a panel
 * anchored at the bottom stays above it.
 */
package app.callbacks;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Applies system-bar (kind 0) or system-bar plus keyboard (kind 1) insets as padding. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {

    private final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int types = this.kind == 1 ? WindowInsets.Type.systemBars() | WindowInsets.Type.ime() : WindowInsets.Type.systemBars();
            Insets bars = insets.getInsets(types);
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            // Before API 30 the system window insets already include the keyboard when the window
            // resizes for it, so both kinds read the same values.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        return insets;
    }
}
