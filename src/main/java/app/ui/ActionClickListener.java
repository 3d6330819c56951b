/*
 * Handles the closure dialog's action buttons by flag. Flag 0 sends a reopen request through the
 * app's progress runner and closes the dialog. Any other flag validates the form fields plus the
 * typed reason, and submits the closure only when validation returns an empty message.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.callbacks.ReopenHandler;
import app.callbacks.StatusMessageMapper;
import app.util.AppUtils;

import com.selvalor.boxit.BoxitApp;

/** Sends the request, or validates and submits the closure form. */
public final class ActionClickListener implements View.OnClickListener {
    public final int flag;
    public final ClosureDialog owner;

    public ActionClickListener(ClosureDialog owner, int flag) {
        this.flag = flag;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (flag) {
            case 0:
                final ClosureDialog dialog = owner;
                BoxitApp app = dialog.app;
                // The request runs through the progress runner, and the dialog closes at once
                // without waiting for the result.
                app.runAsync(
                        new ReopenHandler(app, 2),
                        "جارٍ الإرسال…",
                        "تعذر الإرسال — أعد المحاولة",
                        new StatusMessageMapper(2));
                dialog.dismissDialog();
                return;
            default:
                ClosureDialog form = owner;
                EditText editText = form.reasonField;
                // A missing reason field counts as an empty reason.
                String reason = editText == null ? "" : editText.getText().toString();
                String error =
                        AppUtils.closureValidationError(
                                form.kind,
                                form.closeTime,
                                form.day,
                                form.reopenTime,
                                form.reason,
                                reason);
                // A non-empty message keeps the dialog open and shows the message as a short
                // toast, so the user can correct the input.
                if (!error.isEmpty()) {
                    Toast.makeText(form.activity, error, Toast.LENGTH_SHORT).show();
                    return;
                }
                form.app.requestClose(form.kind, form.closeTime, form.day, form.reopenTime, form.reason, reason);
                form.dismissDialog();
        }
    }
}
