/*
 * Clears the chosen image when a dialog is dismissed. It bumps imageRequestId, drops imageData and
 * empties the image view, and every mode value takes these same steps.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissResetListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ResultViews images;

    public DismissResetListener(ResultViews images, int mode) {
        this.mode = mode;
        this.images = images;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                images.imageRequestId++;
                images.imageData = null;
                images.preview.setImageDrawable(null);
                break;
            default:
                images.imageRequestId++;
                images.imageData = null;
                images.preview.setImageDrawable(null);
                break;
        }
    }
}
