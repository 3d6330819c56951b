/*
 * Turns pinch gestures into zoom on a CropView. Each scale event multiplies the current scale by
 * the detector's factor, and AppUtils.fitImageBounds resolves scale and offsets around the pinch
 * focus. The result is written back into the view, which then redraws.
 */
package app.ui;

import android.view.ScaleGestureDetector;

import app.util.AppUtils;

public final class CropScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final CropView view;

    public CropScaleListener(CropView view) {
        super();
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        if (view.bitmap == null) {
            // With no bitmap, the event is left unconsumed and the view state is untouched.
            return false;
        }
        int width = view.bitmap.getWidth();
        int height = view.bitmap.getHeight();
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        float oldScale = view.scale;
        float[] resolved = AppUtils.fitImageBounds(
                width,
                height,
                viewWidth,
                viewHeight,
                oldScale,
                view.offsetX,
                view.offsetY,
                oldScale * detector.getScaleFactor(),
                detector.getFocusX(),
                detector.getFocusY()
        );
        // resolved holds the scale, offsetX and offsetY, in that order.
        view.scale = resolved[0];
        view.offsetX = resolved[1];
        view.offsetY = resolved[2];
        view.invalidate();
        return true;
    }
}
