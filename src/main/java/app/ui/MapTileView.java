/*
 * Draws a tiled map. onDraw projects lat and lng at zoom into Web Mercator tile coordinates and
 * lists the tiles covering the view. It paints tiles found in the shared tileCache and queues
 * downloads for the rest on a two-thread executor. A key goes into pending when its download is
 * queued; keys in failedTiles are skipped and counted. The first instance also starts the config
 * fetch that may replace tileUrl and attribution. With showScale set it overlays an accuracy
 * circle and a pin at the centre, and the attribution strip is always drawn on top.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.selvalor.boxit.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callbacks.BackgroundTask;
import app.util.AppUtils;
import app.util.MapTile;

public final class MapTileView extends View {
    /**
     * MapTask writes these from a worker thread, hence volatile. A null or invalid tileUrl makes
     * onDraw use its built-in template.
     */
    public static volatile String tileUrl = null;
    public static volatile String attribution = null;
    /**
     * Shared by every instance for the config fetch and for tile downloads, so at most two of
     * these jobs run at once.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final HashMap tileCache = new HashMap();
    public static volatile boolean started = false;
    /**
     * In metres. onDraw converts it to pixels with its own scale and skips it when it is zero or
     * negative.
     */
    public int accuracyRadius;
    public final Paint accuracyPaint;
    public final Paint attributionPaint;
    public final Paint dot;
    /**
     * Keys onDraw will not request again. When every visible tile is in this set, onDraw shows the
     * unavailable message.
     */
    public final HashSet failedTiles;
    public final Handler handler;
    public final Paint labelPaint;
    public double lat;
    public double lng;
    public final Path pin;
    /**
     * Keys with a queued download. onDraw stops queueing once this holds more than 12, so at most
     * 13 are pending.
     */
    public final HashSet pending;
    public boolean showScale;
    public final Paint tilePaint;
    public final Paint white;
    /**
     * onDraw uses 1 << zoom tiles per axis, for example 4096 at the default 12.
     */
    public int zoom;
    public final Paint zoomPaint;
    public final RectF zoomRect;

    public MapTileView(MainActivity mainActivity) {
        super(mainActivity);
        this.pending = new HashSet();
        this.failedTiles = new HashSet();
        // Bound to the main looper so work posted from executor threads runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.tilePaint = new Paint(2);
        this.dot = new Paint(1);
        this.white = new Paint(1);
        this.accuracyPaint = new Paint(1);
        this.labelPaint = new Paint(1);
        this.attributionPaint = new Paint();
        Paint paint = new Paint(1);
        this.zoomRect = new RectF();
        this.pin = new Path();
        this.lat = 35.13;
        this.lng = 36.75;
        this.zoom = 12;
        this.zoomPaint = new Paint(1);
        this.dot.setColor(-11918527);
        this.white.setColor(-1);
        this.accuracyPaint.setColor(860496705);
        this.labelPaint.setColor(-13421773);
        this.labelPaint.setTextSize((float) Styles.dp(mainActivity, 11.0f));
        this.attributionPaint.setColor(-855638017);
        paint.setColor(Styles.style.hintColor);
        paint.setTextSize((float) Styles.dp(mainActivity, 44.0f));
        paint.setTextAlign(Paint.Align.CENTER);
        this.zoomPaint.setColor(Styles.style.hintColor);
        this.zoomPaint.setTextSize((float) Styles.dp(mainActivity, 15.0f));
        this.zoomPaint.setTextAlign(Paint.Align.CENTER);
        setBackground(Styles.solidRoundedDrawable(mainActivity, Styles.style.borderColor, 18));
        // Clips drawing to the rounded background's outline, so square tiles do not paint past the
        // corners.
        setClipToOutline(true);
        setContentDescription("خريطة موقعك");
        // Only the first instance starts the config fetch. Nothing in this class resets started,
        // so later views reuse whatever that fetch stored.
        if (started) {
            return;
        }
        started = true;
        executor.execute(new MapTask(this, System.getProperty("boxit.backend", "https://backend.example"), 0));
    }

    /**
     * i is the view height. The translucent box fills the bottom-left corner: text width plus 4dp
     * on each side, and text height plus 8dp tall. The baseline sits 4dp above the bottom, less
     * the font descent.
     */
    public final void drawAttribution(Canvas canvas, int i) {
        String str;
        if (attribution == null || attribution.isEmpty()) {
            str = "© OpenStreetMap";
        } else {
            str = attribution;
        }
        float measureText = this.labelPaint.measureText(str);
        float dp = (float) Styles.dp(getContext(), 4.0f);
        float textSize = this.labelPaint.getTextSize();
        float f = (float) i;
        canvas.drawRect(0.0f, (f - textSize) - (dp * 2.0f), measureText + (2.0f * dp), f, this.attributionPaint);
        canvas.drawText(str, dp, (f - dp) - this.labelPaint.descent(), this.labelPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float f = 256.0f * getResources().getDisplayMetrics().density;
        // The tile edge in pixels is 256 times half the density, but never below 256. Density 3
        // gives 384, while density 1.5 stays at 256.
        float max = Math.max(256.0f, f / 2.0f);
        int i2 = this.zoom;
        int i3 = 0;
        ArrayList arrayList = new ArrayList();
        if (width > 0 && height > 0 && max > 0.0f) {
            int i4 = 1 << i2;
            double d = (double) i4;
            // Web Mercator position of the view's top-left corner, in tile units
            double toRadians = Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, this.lat)));
            double cos = ((1.0d - (Math.log((1.0d / Math.cos(toRadians)) + Math.tan(toRadians)) / 3.141592653589793d)) / 2.0d) * d;
            // Subtracting half the view size, measured in tiles, moves from the centre point to
            // the top-left corner.
            double d2 = (((this.lng + 180.0d) / 360.0d) * d) - ((((double) width) / 2.0d) / ((double) max));
            double d3 = cos - ((((double) height) / 2.0d) / ((double) max));
            int floor = (int) Math.floor(d2);
            int floor2 = (int) Math.floor(d3);
            int floor3 = (int) Math.floor((((double) width) / ((double) max)) + d2);
            int floor4 = (int) Math.floor((((double) height) / ((double) max)) + d3);
            for (int tileY = floor2; tileY <= floor4; tileY++) {
                // Rows above or below the map's edges are skipped, not wrapped.
                if (tileY >= 0 && tileY < i4) {
                    for (int i5 = floor; i5 <= floor3; i5++) {
                        // Columns wrap around in longitude. The double modulo keeps negative
                        // indices positive, so column -1 at zoom 2 becomes 3.
                        int i6 = ((i5 % i4) + i4) % i4;
                        // The record holds zoom, the wrapped x, y, and the top-left pixel offset
                        // taken from the unwrapped column. Later code reads the offset back as
                        // left and top.
                        arrayList.add(new MapTile(i2, i6, tileY, (float) ((((double) i5) - d2) * ((double) max)), (float) ((((double) tileY) - d3) * ((double) max))));
                    }
                }
            }
        }
        Iterator it = arrayList.iterator();
        int i7 = 0;
        while (it.hasNext()) {
            MapTile tile = (MapTile) it.next();
            Bitmap bitmap;
            // tileCache is static and reachable from any thread, so the read holds its lock.
            synchronized (tileCache) {
                bitmap = (Bitmap) tileCache.get(tile.toKey());
            }
            if (bitmap != null) {
                // Each bitmap is stretched into a max-by-max square at its offset, whatever its
                // own size.
                this.zoomRect.set(tile.left, tile.top, tile.left + max, tile.top + max);
                canvas.drawBitmap(bitmap, null, this.zoomRect, this.tilePaint);
                i3++;
            } else if (this.failedTiles.contains(tile.toKey())) {
                i7++;
            } else {
                String key = tile.toKey();
                // A tile skipped because of the 12-key limit is considered again on the next draw.
                if (!this.pending.contains(key) && !this.failedTiles.contains(key) && this.pending.size() <= 12) {
                    this.pending.add(key);
                    String str = tileUrl;
                    int i8 = tile.zoom;
                    int i9 = tile.x;
                    int i10 = tile.y;
                    if (!AppUtils.isValidTileUrl(str)) {
                        str = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
                    }
                    // {s} becomes "a", {z}, {x} and {y} become the zoom and wrapped indices, and
                    // {r} is removed; zoom 12, x 2461, y 1620 ends in 12/2461/1620.png.
                    String replace = str.replace("{s}", "a").replace("{z}", String.valueOf(i8)).replace("{x}", String.valueOf(i9)).replace("{y}", String.valueOf(i10)).replace("{r}", "");
                    // The key stays in pending after this call, so later draws do not queue the
                    // same tile twice.
                    executor.execute(new BackgroundTask(this, replace, key, 7));
                }
            }
        }
        // Shown only when nothing was drawn and every visible tile had failed. It moves 34dp down
        // when the pin is shown so the two do not overlap.
        if (i3 == 0 && i7 > 0 && i7 == arrayList.size()) {
            canvas.drawText("الخريطة مش متاحة", ((float) width) / 2.0f, ((float) height) / 2.0f + (this.showScale ? Styles.dp(getContext(), 34.0f) : 0), this.zoomPaint);
        }
        if (!this.showScale) {
            drawAttribution(canvas, height);
            return;
        }
        // Ground metres covered by one screen pixel at the current latitude and zoom
        double metersPerPixel = Math.cos(Math.toRadians(this.lat)) * 156543.03392d / (1 << this.zoom) * 256.0d / max;
        float f2 = ((float) width) / 2.0f;
        float f3 = ((float) height) / 2.0f;
        if (this.accuracyRadius > 0 && metersPerPixel > 0.0d) {
            // The radius is converted from metres to pixels and capped at the larger view side, so
            // a huge radius still draws a bounded circle.
            canvas.drawCircle(f2, f3, (float) Math.min(Math.max(width, height), ((double) this.accuracyRadius) / metersPerPixel), this.accuracyPaint);
        }
        float dp = (float) Styles.dp(getContext(), 11.0f);
        // The dot sits one radius above centre, so its bottom touches the centre line. The
        // triangle below reaches 0.6 radius past centre to form the pin's point, and a white dot
        // of 0.42 radius goes on top.
        float f4 = f3 - dp;
        canvas.drawCircle(f2, f4, dp, this.dot);
        this.pin.reset();
        this.pin.moveTo(f2 - (0.7f * dp), f3 - (0.4f * dp));
        this.pin.lineTo((0.7f * dp) + f2, f3 - (0.4f * dp));
        this.pin.lineTo(f2, (0.6f * dp) + f3);
        this.pin.close();
        canvas.drawPath(this.pin, this.dot);
        canvas.drawCircle(f2, f4, dp * 0.42f, this.white);
        drawAttribution(canvas, height);
    }
}
