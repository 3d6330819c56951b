/*
 * Runs after the closure dialog is shown, replacing the positive button's listener with the
 * validating submit handler.
 */
package app.ui;

import android.content.DialogInterface;

/** Attaches the form submit handler to the positive button. */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final ClosureDialog owner;

    public DialogShowListener(ClosureDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Set after show because the button exists only then; replacing it bypasses AlertDialog's
        // automatic dismissal.
        owner.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(owner, 1));
    }
}
