/*
 * Downloads the image of an "image above text" ad card on AdCarousel's image executor. A bitmap
 * is cached under its name (the cache is cleared once it holds more than 12) and posted to the
 * view; a failed download leaves the placeholder colour in place.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.ui.AdCarousel;

import java.util.HashMap;

public final class CardImageLoader implements Runnable {
    public final String imageName;
    public final Context context;
    public final ImageView imageView;

    public CardImageLoader(String imageName, Context context, ImageView imageView) {
        this.imageName = imageName;
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        Bitmap bmp = AdCarousel.downloadAdImage(context.getResources().getDisplayMetrics().widthPixels, imageName);
        if (bmp == null) return;
        HashMap<String, Bitmap> cache = AdCarousel.bitmapCache;
        synchronized (cache) {
            if (cache.size() > 12) cache.clear();
            cache.put(imageName, bmp);
        }
        // UiAction's image kind clears the placeholder background and shows the bitmap.
        imageView.post(new UiAction(imageView, bmp, 7));
    }
}
