/*
 * Handles the confirm button of the prep-minutes dialog. The typed text is parsed against a limit.
 * A rejected value puts an error status on the app and refreshes the views. An accepted value is
 * saved on the app's executor by a PrepTimeUpdater, but only when a session and a valid order id
 * are present.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import app.util.AppUtils;

/**
 * Confirm-button handler for the prep-minutes dialog. An invalid value
 * sets an error status message on the app; a valid one is saved through
 * {@link PrepTimeUpdater} on the app's executor.
 */
public final class MinutesConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final EditText input;
    public final int limit;
    public final String orderId;

    public MinutesConfirmListener(MainActivity activity, EditText input, int limit, String orderId) {
        this.activity = activity;
        this.input = input;
        this.limit = limit;
        this.orderId = orderId;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // parseDelayMinutes yields zero or less for input it rejects. The error text tells the
        // user the allowed range of 1 to limit.
        int v = AppUtils.parseDelayMinutes(limit, input.getText().toString());
        if (v <= 0) {
            BoxitApp app = activity.app;
            app.message = "اكتب عدد دقائق صحيحاً من ١ إلى " + limit;
            app.isError = true;
            activity.updateViews();
            return;
        }
        BoxitApp app = activity.app;
        // Saving requires a logged-in session, an api client, and an order id of exactly 32
        // lowercase hex characters. If any of these is missing, the click does nothing further.
        if (app.hasSession() && app.deviceApi != null
                && orderId != null && orderId.matches("[0-9a-f]{32}") && v > 0) {
            // The token and session stamp are read here, on the dialog's thread, and handed to the
            // background task together with the minutes.
            final String token = app.sessionToken;
            final long generation = app.generation;
            app.message = "جارٍ حفظ مدة التجهيز…";
            app.isError = false;
            app.notifyListeners();
            app.executor.execute(new PrepTimeUpdater(v, generation, app, orderId, token));
        }
    }
}
