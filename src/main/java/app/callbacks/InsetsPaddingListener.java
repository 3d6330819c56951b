/*
 * Forwards incoming window insets to the container, then copies the container's resulting padding
 * onto the activity's content panel so both are inset the same way. The insets are returned
 * unchanged rather than consumed.
 */
package app.callbacks;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.selvalor.boxit.MainActivity;

/** Passes window insets to the container and copies its resulting padding onto the activity's content panel. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    private final MainActivity activity;
    private final LinearLayout container;

    public InsetsPaddingListener(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // This must run before the padding is read, because the padding the container has after
        // dispatch is what gets copied.
        container.dispatchApplyWindowInsets(insets);
        this.activity.sideDrawer.setPadding(container.getPaddingLeft(), container.getPaddingTop(),
                container.getPaddingRight(), container.getPaddingBottom());
        return insets;
    }
}
