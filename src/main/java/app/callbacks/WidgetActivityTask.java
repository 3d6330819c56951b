/*
 * Runs one of two WidgetActivity actions on a handler, chosen by mode.
 */
package app.callbacks;

import com.selvalor.boxit.WidgetActivity;

public final class WidgetActivityTask implements Runnable {
    public final int mode;
    public final WidgetActivity activity;

    public WidgetActivityTask(WidgetActivity widgetActivity, int type) {
        this.mode = type;
        this.activity = widgetActivity;
    }

    @Override
    public final void run() {
        // Mode 0 launches the main activity; any other mode finishes the widget activity.
        switch (this.mode) {
            case 0:
                WidgetActivity.openMainApp(this.activity);
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
