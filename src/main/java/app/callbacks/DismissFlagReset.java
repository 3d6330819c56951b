/*
 * Both flags are plain activity fields. Clearing them on dismiss covers every way the dialog
 * closes, not only a button press.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.selvalor.boxit.MainActivity;

/** A dialog's dismiss listener clearing a once-shown flag (closeRequestShown / welcomeShown) — so the dialog may show again. */
public final class DismissFlagReset implements DialogInterface.OnDismissListener {
    public final int kind;
    public final MainActivity activity;

    /** @param kind which flag: 0 = closeRequestShown, any other = welcomeShown. */
    public DismissFlagReset(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Any kind other than 0 falls through to welcomeShown, so an unexpected kind resets that
        // flag.
        switch (kind) {
            case 0:
                activity.closeRequestShown = false;
                break;
            default:
                activity.welcomeShown = false;
                break;
        }
    }
}
