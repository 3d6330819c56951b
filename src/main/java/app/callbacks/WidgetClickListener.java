/*
 * Click handler for the widget screen; every action, whatever the constructor's integer, ends the
 * activity by calling finish.
 */
package app.callbacks;

import android.view.View;

import com.selvalor.boxit.WidgetActivity;

public final class WidgetClickListener implements View.OnClickListener {
    public final int action;
    public final WidgetActivity activity;

    public WidgetClickListener(WidgetActivity widgetActivity, int i) {
        this.action = i;
        this.activity = widgetActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        WidgetActivity widgetActivity = this.activity;
        // Case 0 and the default branch behave the same: each finishes the activity.
        switch (i) {
            case 0:
                widgetActivity.finish();
                return;
            default:
                widgetActivity.finish();
                return;
        }
    }
}
