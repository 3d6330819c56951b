/*
 * Runs one edit on a CropView. Mode 0 rotates its bitmap 90 degrees clockwise and mode 1 zooms in
 * by 1.2. Any other mode zooms by 0.8333333, about 1/1.2, so one step in and one out roughly
 * cancel.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapTransformTask implements Runnable {
    public final int mode;
    public final CropView imageHolder;
    public BitmapTransformTask(CropView imageHolder, int mode) {
        this.mode = mode;
        this.imageHolder = imageHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CropView holder = imageHolder;
                // With no bitmap loaded, rotation does nothing.
                if (holder.bitmap == null) return;
                // Rotate by 90 degrees
                Matrix mat = new Matrix();
                mat.setRotate(90);
                Bitmap rotated = Bitmap.createBitmap(
                        holder.bitmap, 0, 0, 
                        holder.bitmap.getWidth(), holder.bitmap.getHeight(), 
                        mat, true);
                // The old bitmap is recycled only when createBitmap returned a new object, so
                // nothing may use it after this point.
                if (rotated != holder.bitmap) {
                    holder.bitmap.recycle();
                }
                holder.setBitmap(rotated);
                break;
            case 1:
                imageHolder.zoomBy(1.2f);
                break;
            default:
                imageHolder.zoomBy(0.8333333f); 
                break;
        }
    }
}
