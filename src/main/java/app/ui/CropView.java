/*
 * Shows a bitmap in a frame whose height is always half its width, mapped to the screen by one
 * scale plus a top-left offset. The first draw after a new bitmap or a size change makes the image
 * cover the frame, centered. After that, single-finger drags move the offsets through
 * AppUtils.clampOffset, and pinches (via CropScaleListener) and zoomBy go through
 * AppUtils.fitImageBounds. Touch handling follows one active pointer id and its last position, so
 * a drag continues without jumps when fingers are added or lifted.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.AppUtils;

/**
 * Fixed-ratio (900×450) interactive crop canvas: one finger drags the bitmap,
 * two fingers pinch-zoom at the pinch center. The image is first scaled to
 * cover the whole frame, and drags clamp the offsets against the frame.
 */
public final class CropView extends View {
    /**
     * Only the ratio of these two is used, in onMeasure; they never set the view's pixel size.
     */
    public final int frameWidth = 900;
    public final int frameHeight = 450;
    public Bitmap bitmap;
    /**
     * scale maps bitmap pixels to view pixels. offsetX and offsetY are the view coordinates of the
     * bitmap's top-left corner.
     */
    public float scale = 1f;
    public float offsetX;
    public float offsetY;

    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint borderPaint;
    public final ScaleGestureDetector scaleDetector;
    /**
     * This is the pointer whose movement drives drags; lastX and lastY hold its last seen
     * position.
     */
    public int pointerId = MotionEvent.INVALID_POINTER_ID;
    public float lastX;
    public float lastY;
    /**
     * A false value means the cover fit is still pending. fitImage sets it to true, while
     * setBitmap and onSizeChanged reset it so the next onDraw refits.
     */
    public boolean fitted;

    public CropView(Context context) {
        super(context);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xE6FFFFFF);
        borderPaint.setStrokeWidth(Styles.dp(context, 2));
        setContentDescription("إطار قص الإعلان 900×450 — اسحب الصورة لتحريكها وكبّرها بإصبعين");
        scaleDetector = new ScaleGestureDetector(context, new CropScaleListener(this));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitted = false;
        requestLayout();
        invalidate();
    }

    public final void fitImage() {
        // Before layout the width is zero, so fitting is skipped. The flag stays false and the fit
        // is retried on the next draw.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Math.max(1, …) avoids division by zero for a zero-size bitmap.
        float scaleW = (float) getWidth() / Math.max(1, width);
        float scaleH = (float) getHeight() / Math.max(1, height);
        // The larger factor makes the image cover both directions and crops the other. For
        // example, a 1000×1000 bitmap in a 900×450 view gives scaleW 0.9 and scaleH 0.45. The
        // scale is then 0.9, making the image 900×900 with a centered offsetY of −225 before
        // clamping.
        scale = Math.max(scaleW, scaleH);
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;
        offsetX = AppUtils.clampOffset((getWidth() - scaledWidth) / 2f, getWidth(), scaledWidth);
        offsetY = AppUtils.clampOffset((getHeight() - scaledHeight) / 2f, getHeight(), scaledHeight);
        fitted = true;
    }

    public final void zoomBy(float factor) {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // This resolves zoom the same way a pinch does, but anchors it at the view center instead
        // of a finger.
        float[] resolved = AppUtils.fitImageBounds(
                width,
                height,
                viewWidth,
                viewHeight,
                scale,
                offsetX,
                offsetY,
                scale * factor,
                getWidth() / 2f,
                getHeight() / 2f
        );
        scale = resolved[0];
        offsetX = resolved[1];
        offsetY = resolved[2];
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is width × 450/900, so 1080 px wide gives 540 px tall; the height spec is
        // ignored.
        int height = Math.round((float) frameHeight / frameWidth * width);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        fitted = false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (bitmap == null) {
            return;
        }
        if (!fitted) {
            fitImage();
        }
        canvas.drawBitmap(bitmap, null, new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale), bitmapPaint);
        // Insetting by half the stroke width keeps the whole border line inside the view.
        float inset = borderPaint.getStrokeWidth() / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Every event goes to the detector first, so pinch state stays current for events handled
        // below.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointerId = event.getPointerId(0);
            lastX = event.getX();
            lastY = event.getY();
            // This keeps parent containers from intercepting the gesture until it ends.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // During a pinch, only the tracked pointer's position is refreshed. That way, when one
            // finger remains, the drag resumes without a jump.
            if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                int refreshedIndex = event.findPointerIndex(pointerId);
                if (refreshedIndex >= 0) {
                    lastX = event.getX(refreshedIndex);
                    lastY = event.getY(refreshedIndex);
                }
                return true;
            }
            int index = event.findPointerIndex(pointerId);
            if (index < 0) {
                return true;
            }
            float x = event.getX(index);
            float y = event.getY(index);
            // The offset moves by the finger's delta since the last event. clampOffset gets the
            // view size and the scaled bitmap size for each axis.
            offsetX = AppUtils.clampOffset(offsetX + x - lastX, getWidth(), bitmap.getWidth() * scale);
            offsetY = AppUtils.clampOffset(offsetY + y - lastY, getHeight(), bitmap.getHeight() * scale);
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            int removedIndex = event.getActionIndex();
            if (event.getPointerId(removedIndex) == pointerId) {
                // When the tracked finger lifts, tracking moves to another remaining finger (index
                // 1 if index 0 lifted, else 0) and restarts from its position.
                int newIndex = removedIndex == 0 ? 1 : 0;
                pointerId = event.getPointerId(newIndex);
                lastX = event.getX(newIndex);
                lastY = event.getY(newIndex);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pointerId = MotionEvent.INVALID_POINTER_ID;
            getParent().requestDisallowInterceptTouchEvent(false);
            // Every finished or cancelled gesture is reported as a click.
            performClick();
            return true;
        }
        // All other actions are consumed so the view keeps receiving the rest of the gesture.
        return true;
    }
}
