/*
 * Posted to an ad card's image view once its bitmap has been downloaded; binds the bitmap to the
 * front view with the backdrop view behind it, as AdCarousel.bindImage lays them out.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.ui.AdCarousel;

public final class ViewBitmapTask implements Runnable {
    public final int kind;
    public final ImageView front;
    public final ImageView backdrop;
    public final Bitmap bitmap;

    public ViewBitmapTask(ImageView front, ImageView backdrop, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.front = front;
        this.backdrop = backdrop;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        AdCarousel.bindImage(front, backdrop, bitmap);
    }
}
