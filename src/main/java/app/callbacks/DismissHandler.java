/*
 * Picks its dismiss cleanup by kind. Kind 0 removes a pending countdown tick from the activity's
 * main handler, so a ticker posted there cannot run after the dialog closes. Any other kind casts
 * the owner to the result view and reads the crop view's bitmap.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import app.ui.CropView;
import app.ui.ResultViews;

import com.selvalor.boxit.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Object arg;

    /** @param kind which dismiss cleanup: 0 = stop the countdown callback, any other = the crop dialog (nothing to release). */
    public DismissHandler(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The casts depend on how the handler was built. Kind 0 needs a MainActivity owner and a
        // CountdownTicker arg; any other kind needs a ResultViews owner and a CropView arg. A
        // mismatch throws ClassCastException on dismiss.
        switch (kind) {
            case 0: {
                MainActivity outer = (MainActivity) owner;
                CountdownTicker t = (CountdownTicker) arg;
                outer.mainHandler.removeCallbacks(t); // dismissed → no dangling tick
                break;
            }
            default: {
                ResultViews outer = (ResultViews) owner;
                CropView cv = (CropView) arg;
                Bitmap bitmap = cv.bitmap;
                break;
            }
        }
    }
}
