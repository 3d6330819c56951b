/*
 * Runs one small main-thread step on a target chosen by kind. The steps are: report a failed
 * history load, open the soft keyboard for an OTP field, update a camera preview transform, hide
 * an OTP view, or redraw a map view. Each kind casts the target to the type it expects.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.ui.CameraPreview;
import app.ui.MapTileView;
import app.ui.OtpInputView;

/** Small posted UI steps: history load failure, showing the keyboard, camera transform update,
 * hiding the OTP view and redrawing the map. */
public final class UiTask implements Runnable {

    private final int kind;
    private final Object target;

    public UiTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HistoryUpdater updater = (HistoryUpdater) this.target;
                // Passes a fixed message with null data. This is used when the history request
                // failed with something other than ApiException.
                updater.onLoaded("تعذر تحميل السجلات", null);
                return;
            case 1:
                OtpInputView view = (OtpInputView) this.target;
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput((EditText)view.inputField, InputMethodManager.SHOW_IMPLICIT);
                return;
            case 2:
                ((CameraPreview) this.target).updateTransform();
                return;
            case 3:
                OtpInputView otpView = (OtpInputView) this.target;
                // A busy OTP view stays visible.
                if (!otpView.busy) {
                    otpView.setVisibility(View.GONE);
                    return;
                }
                return;
            default:
                ((MapTileView) this.target).invalidate();
        }
    }
}
