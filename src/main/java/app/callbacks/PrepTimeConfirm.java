/*
 * Handles the prep-time dialog's confirm button as a View click listener, which lets the dialog
 * stay open on bad input. It normalizes the digits and turns them into minutes. On bad input it
 * shows the error line and returns. Otherwise it dismisses the dialog, clears the activity's
 * orderDialog, and submits the minutes for the store named in the CashbackRequest.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvalor.boxit.MainActivity;

import app.util.AppUtils;
import app.util.CashbackRequest;

/** Confirms the prep-time dialog: validates the minutes (empty = 0, else 1–180), dismisses and submits them. */
public final class PrepTimeConfirm implements View.OnClickListener {
    public final AlertDialog   dialog;
    public final CashbackRequest callback;
    public final EditText input;
    public final MainActivity activity;
    public final TextView errorView;

    public PrepTimeConfirm(MainActivity activity, EditText input, TextView errorView, AlertDialog dialog, CashbackRequest callback) {
        this.activity  = activity;
        this.input     = input;
        this.errorView = errorView;
        this.dialog    = dialog;
        this.callback  = callback;
    }

    @Override
    public void onClick(View v) {
        String text = input.getText().toString();
        String digits;
        if (text == null) {
            digits = "";
        } else {
            // Normalizing runs before the regex check, so what gets validated is the text as
            // rewritten by normalizeDigits.
            digits = AppUtils.toWesternDigits(text).trim();
        }
        int mins;
        if (digits.isEmpty()) {
            mins = 0;   // An empty field (0) still accepts.
        } else {
            // -1 marks the input invalid; it stays -1 unless both the pattern and the range checks
            // pass.
            mins = -1;
            // The three-digit limit keeps parseInt within range. For example, "045" parses to 45
            // and is accepted, while "200" and "0" parse but fail the range check.
            if (digits.matches("[0-9]{1,3}")) {
                int parsed = Integer.parseInt(digits);
                if (parsed >= 1 && parsed <= 180) {
                    mins = parsed;
                }
            }
        }
        if (mins < 0) {   // not valid and not empty → keep it open, point at it
            errorView.setText("\u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0631\u0642\u0645 \u0628\u064a\u0646 1 \u0648180 \u062f\u0642\u064a\u0642\u0629\u060c \u0623\u0648 \u0627\u062a\u0631\u0643\u0647\u0627 \u0641\u0627\u0636\u064a\u0629");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // orderDialog is cleared so the activity no longer holds the closed dialog.
        dialog.dismiss(); activity.orderDialog = null;
        // mins is 0 here for an empty field; the final true is passed through as is.
        activity.app.respondToRequest(mins, callback.id, true);
    }
}
