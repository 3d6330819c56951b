/*
 * Maps the checked radio id onto ClosureDialog.day and shows or hides timeButton to match.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class DayToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final ClosureDialog dialog;
    public final RadioButton todayButton;
    public final RadioButton tomorrowButton;

    public DayToggleListener(ClosureDialog closureDialog, RadioButton radioButton, RadioButton radioButton2) {
        this.dialog = closureDialog;
        this.todayButton = radioButton;
        this.tomorrowButton = radioButton2;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        String str;
        ClosureDialog closureDialog = this.dialog;
        RadioButton radioButton = this.todayButton;
        RadioButton radioButton2 = this.tomorrowButton;
        closureDialog.getClass();
        if (i == radioButton.getId()) {
            str = "today";
        } else {
            // Any id other than the two buttons, including the one sent when the group is cleared,
            // gives manual.
            str = i == radioButton2.getId() ? "tomorrow" : "manual";
        }
        closureDialog.day = str;
        // timeButton is visible for today and tomorrow and hidden for manual, which matches the
        // dialog's manual default.
        closureDialog.timeButton.setVisibility("manual".equals(str) ? View.GONE : View.VISIBLE);
    }
}
