/*
 * Keeps ClosureDialog.kind in step with a radio group. Checking the given button sets kind to at
 * and shows atButton; any other selection sets now and hides it.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ScheduleToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final ClosureDialog dialog;
    public final RadioButton button;

    public ScheduleToggleListener(ClosureDialog closureDialog, RadioButton radioButton) {
        this.dialog = closureDialog;
        this.button = radioButton;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        ClosureDialog closureDialog = this.dialog;
        RadioButton radioButton = this.button;
        closureDialog.getClass();
        closureDialog.kind = i == radioButton.getId() ? "at" : "now";
        // Visibility uses the same test as kind, so atButton is shown exactly when kind is at.
        closureDialog.atButton.setVisibility(i == radioButton.getId() ? View.VISIBLE : View.GONE);
    }
}
