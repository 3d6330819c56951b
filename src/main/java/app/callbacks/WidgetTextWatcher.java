/*
 * Watches text fields on the widget screen; the integer from the constructor decides what happens
 * after each edit, and only afterTextChanged does any work.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import com.selvalor.boxit.WidgetActivity;

public final class WidgetTextWatcher implements TextWatcher {
    public final int action;
    public final WidgetActivity activity;

    public WidgetTextWatcher(WidgetActivity widgetActivity, int i) {
        this.action = i;
        this.activity = widgetActivity;
    }

    private void beforeRefreshTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void beforeFareTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onRefreshTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    private void onFareTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = this.action;
        WidgetActivity widgetActivity = this.activity;
        switch (i) {
            // Action 0 only redraws the widget screen.
            case 0:
                widgetActivity.refresh();
                return;
            default:
                // Other actions first copy the fare field's text into the app, but only while that
                // field is enabled; the screen is redrawn in either case.
                if (widgetActivity.fareInput.isEnabled()) {
                    widgetActivity.app.setOrderFare(widgetActivity.fareInput.getText().toString());
                }
                widgetActivity.refresh();
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Nothing is done before or during an edit; the action value is read and not used.
        int i4 = this.action;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.action;
    }
}
