/*
 * When the dialog appears, schedules the countdown ticker to run one second later and takes over
 * the click handling of both buttons.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvalor.boxit.MainActivity;

import app.util.CashbackRequest;

/** Starts the dialog's countdown and wires its positive and negative buttons once it is shown. */
public final class DialogShowListener implements DialogInterface.OnShowListener {

    private final MainActivity activity;
    private final CountdownTicker updater;
    private final AlertDialog dialog;
    private final EditText input;
    private final TextView status;
    private final CashbackRequest entry;

    public DialogShowListener(MainActivity activity, CountdownTicker updater, AlertDialog dialog, EditText input,
                              TextView status, CashbackRequest entry) {
        this.activity = activity;
        this.updater = updater;
        this.dialog = dialog;
        this.input = input;
        this.status = status;
        this.entry = entry;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.activity.mainHandler.postDelayed(this.updater, 1000L);
        // The buttons can only be fetched once the dialog is shown, so they are wired here. A
        // listener set on the button itself replaces the dialog's own handling, which would
        // otherwise dismiss the dialog on every press.
        Button confirm = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setOnClickListener(new PrepTimeConfirm(this.activity, this.input, this.status, this.dialog, this.entry));
        this.dialog
                .getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ActionClickListener(this.activity,
                this.dialog, this.entry, 0));
    }
}
