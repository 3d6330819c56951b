/*
 * Click handler for a closure dialog's cancel button. When the dialog holds a positive request id
 * it starts a cancellation through the app's progress runner, and the dialog is dismissed in every
 * case.
 */
package app.ui;

import android.view.View;

import app.callbacks.CancelCloseRequest;
import app.callbacks.StatusMessageMapper;

import com.selvalor.boxit.BoxitApp;

/** Cancels the pending request, if there is one, and dismisses the dialog. */
public final class CancelClickListener implements View.OnClickListener {
    public final ClosureDialog owner;
    public final long requestId;

    public CancelClickListener(ClosureDialog owner, long requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(View v) {
        final ClosureDialog dialog = owner;
        BoxitApp app = dialog.app;
        long id = requestId;
        // An id of zero or below means nothing was sent, so only the dismissal happens.
        if (id > 0) {
            app.runAsync(
                    new CancelCloseRequest(app, id),
                    "جارٍ إلغاء الطلب…",
                    "تعذر إلغاء الطلب — أعد المحاولة",
                    new StatusMessageMapper(0));
        }
        dialog.dismissDialog();
    }
}
