/*
 * Shows a string as a simple alert dialog with one button on the activity, for use where a
 * Consumer is expected.
 */
package app.callbacks;

import android.app.AlertDialog;

import com.selvalor.boxit.MainActivity;

import java.util.function.Consumer;

public final class MessageDialogConsumer implements Consumer {
    public final MainActivity activity;

    public MessageDialogConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        // The cast means any non-String argument throws ClassCastException; the null button
        // listener just dismisses the dialog.
        String message = (String) obj;
        new AlertDialog.Builder(this.activity).setMessage(message).setPositiveButton("حسناً", null).show();
    }
}
