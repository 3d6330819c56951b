/*
 * Handles a time picker result for one Choice of a ClosureDialog. The formatted time goes into the
 * dialog field chosen by the choice index, and onto the button that opened the picker.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import app.util.AppUtils;

/** Stores the picked time in the dialog and shows it on the button. */
public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final Choice owner;
    public final Button button;

    public TimeSetListener(Choice owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        String v = AppUtils.formatTime(hour, minute);
        Choice c = owner;
        int which = c.value;
        ClosureDialog dialog = c.dialog;
        // Index 0 fills closeTime; any other index fills reopenTime.
        switch (which) {
            case 0:
                dialog.closeTime = v;
                break;
            default:
                dialog.reopenTime = v;
                break;
        }
        String text = "\ud83d\udd52 " + v;
        button.setText(text);
    }
}
