/*
 * Handles a dialog button press by kind. Kind 0 adds the declined request's id to the
 * activity's dismissed alert ids. Kind 1 passes the chosen string to the app. Any other kind reads
 * a referral code from an EditText and starts linking it on the app's executor.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import app.util.AppUtils;
import app.util.CashbackRequest;

/** Dialog button handler: dismisses an alert, passes on a chosen value, or links a referral code. */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    private final int kind;

    private final MainActivity activity;
    private final Object target;

    public DialogClickListener(MainActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                CashbackRequest declined = (CashbackRequest) this.target;
                this.activity.dismissedAlertIds.add(declined.id);
                return;
            case 1:
                this.activity.app.cancelOrder((String) this.target);
                return;
            default:
                EditText code = (EditText) this.target;
                BoxitApp boxitApp = this.activity.app;
                String raw = code.getText().toString();
                // A null result means the text held no acceptable code, so an error status is
                // shown and no request is sent.
                String referralCode = AppUtils.extractReferenceCode(raw);
                // When the user is logged out or there is no API client, the press does nothing at
                // all.
                if (boxitApp.hasSession() && boxitApp.deviceApi != null) {
                    if (referralCode == null) {
                        boxitApp.message = "رمز الإحالة ٨ محارف (حروف وأرقام) — تحقق منه";
                        boxitApp.isError = true;
                        boxitApp.notifyListeners();
                        return;
                    }
                    // The token and generation are read at click time and handed to the task, so
                    // the task works with the session as it was when the button was pressed.
                    String token = boxitApp.sessionToken;
                    long gen = boxitApp.generation;
                    boxitApp.message = "جارٍ ربط رمز الإحالة…";
                    boxitApp.isError = false;
                    boxitApp.notifyListeners();
                    boxitApp.executor.execute(new VerifyStatusTask(boxitApp, referralCode, token, gen));
                }
        }
    }
}
