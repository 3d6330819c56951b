/*
 * Crops the part of the bitmap visible in the CropView into a frame-sized image and hands it to a
 * CompressTask on a background thread. The view rectangle is mapped back to bitmap pixels using
 * the fitted scale and offsets, then stretched to frameWidth by frameHeight.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

public final class EncodeClickListener implements View.OnClickListener {
    public final ResultViews owner;
    public final CropView image;
    public final TextView statusText;
    public final int requestId;
    public final AlertDialog dialog;

    public EncodeClickListener(ResultViews owner, CropView image,
                             TextView statusText, int requestId,
                             AlertDialog dialog) {
        this.owner = owner; this.image = image; this.statusText = statusText;
        this.requestId = requestId; this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        int frameHeight = image.frameHeight;
        int frameWidth = image.frameWidth;
        Bitmap cropped;
        // Without a bitmap, or before the view is laid out with a non-zero width, the click does
        // nothing.
        if (image.bitmap != null && image.getWidth() != 0) {
            if (!image.fitted) {
                // Fitting runs first so the scale and offsets read below describe a fitted image.
                image.fitImage();
            }
            // visible part of the source bitmap, in bitmap pixels
            int width = image.bitmap.getWidth();
            int height = image.bitmap.getHeight();
            float viewWidth = image.getWidth();
            float viewHeight = image.getHeight();
            float scale = image.scale;
            float offsetX = image.offsetX;
            float offsetY = image.offsetY;
            // View size divided by scale gives the visible area in bitmap pixels, clamped to the
            // bitmap and at least 1 px. A 1000×800 bitmap in a 500×400 view at scale 2 with
            // offsets (-300, -100) gives a 250×200 crop at left 150, top 50.
            int cropWidth = Math.max(1, Math.min(width, Math.round(viewWidth / scale)));
            int cropHeight = Math.max(1, Math.min(height, Math.round(viewHeight / scale)));
            int left = Math.max(0, Math.min(width - cropWidth, Math.round(-offsetX / scale)));
            int top = Math.max(0, Math.min(height - cropHeight, Math.round(-offsetY / scale)));
            cropped = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            // The white fill gives transparent source pixels a white background in the output.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image.bitmap,
                    new Rect(left, top, left + cropWidth, top + cropHeight),
                    new Rect(0, 0, frameWidth, frameHeight), image.bitmapPaint);
        } else {
            cropped = null;
        }
            
        if (cropped == null) return;
        // Disabling the button before the thread starts keeps repeated taps from starting a second
        // encode.
        v.setEnabled(false);
        statusText.setText("جارٍ تجهيز الصورة…");
        new Thread(new CompressTask(owner, cropped, v, statusText,
                requestId, dialog, image),
                "app-ad-encode").start();
    }
}
