/*
 * Runs one of four background jobs, chosen by an integer mode. Each job reads its inputs from four
 * untyped fields and casts them to the types that branch expects. Results go back by posting to a
 * handler or a view, never by calling back on the worker thread. Mode 0 turns a bitmap into
 * ESC/POS raster bytes and tries print routes in turn. Mode 1 downloads and caches an image. Mode
 * 2 runs a supplied step and reports a location result. Any other mode downloads an update file
 * and checks its size and SHA-256 before it replaces the target.
 */
package app.device;

import app.callbacks.ReceiverRegistry;
import app.callbacks.DeferredAction;
import app.callbacks.ReopenHandler;
import app.callbacks.ViewBitmapTask;
import app.util.AppUtils;
import app.util.UpdateInfo;
import app.util.TimedLocation;
import app.ui.AdCarousel;
import app.ui.LocationSampleListener;
import app.ui.MessageRunnable;
import app.ui.TierActionTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.selvalor.boxit.ApkProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run. The typed constructor always sets 3, which falls to the default
     * update-download branch.
     */
    public final int mode;
    public final Object context;
    public final Object payload;
    public final Object handler;
    public final Object callback;

    public BackgroundTask(Context ctx, UpdateInfo update, Handler h, ReopenHandler cb) {
        this.mode = 3; this.context = ctx; this.payload = update; this.handler = h; this.callback = cb;
    }

    /**
     * The caller must pass objects whose runtime types match the casts in the branch for the given
     * mode, or run throws ClassCastException.
     */
    public BackgroundTask(Object payload, Object ctx, Object h, Object cb, int mode) {
        this.mode = mode; this.payload = payload; this.context = ctx; this.handler = h; this.callback = cb;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final Bitmap bitmap = (Bitmap) payload;
                Context ctx = (Context) context;
                Handler h = (Handler) handler;
                ResultCallback cb = (ResultCallback) callback;

                StringBuilder errors = new StringBuilder();
                String via = null;
                // Pixels are read once as ARGB ints in row-major order, so pixel (x, y) is at
                // index y*width+x.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                // ESC/POS: init, raster image (GS v 0) in bands of up to 255 rows, then feed 4 lines
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                ByteArrayOutputStream escPos = new ByteArrayOutputStream();
                escPos.write(27);
                escPos.write(64);
                // Each row is padded to whole bytes. For width 100 this gives 13 bytes, and the
                // last 4 bits of each row stay 0, which prints nothing.
                int bytesPerRow = (width + 7) / 8;
                // Each GS v 0 command carries at most 255 rows here, so a 600-row image is sent as
                // bands of 255, 255 and 90 rows, each with its own header.
                for (int bandStart = 0; bandStart < height; bandStart += 255) {
                    int rows = Math.min(255, height - bandStart);
                    escPos.write(29);
                    escPos.write(118);
                    escPos.write(48);
                    escPos.write(0);
                    // Width in bytes and row count are written low byte first, so a band 13 bytes
                    // wide and 90 rows high writes 13, 0, 90, 0.
                    escPos.write(bytesPerRow & 0xff);
                    escPos.write(bytesPerRow >> 8 & 0xff);
                    escPos.write(rows & 0xff);
                    escPos.write(rows >> 8 & 0xff);
                    for (int y = bandStart; y < bandStart + rows; y++) {
                        for (int xByte = 0; xByte < bytesPerRow; xByte++) {
                            int bits = 0;
                            for (int bit = 0; bit < 8; bit++) {
                                int x = xByte * 8 + bit;
                                if (x < width) {
                                    // A pixel prints only when its alpha is at least 128 and its
                                    // weighted brightness is below 128, with blue, green and red
                                    // weighted 114, 587 and 299 per thousand. Pure black gives 0
                                    // and prints; a fully transparent pixel never prints.
                                    int px = pixels[y * width + x];
                                    // opaque and dark pixels are printed
                                    if ((px >>> 24 & 0xff) >= 128 && ((px & 0xff) * 114
                                            + ((px >> 8 & 0xff) * 587 + (px >> 16 & 0xff) * 299)) / 1000 < 128) {
                                        // Bit 7 holds the leftmost pixel of each byte, so pixel x
                                        // sets bit 128 shifted right by x mod 8.
                                        bits |= 128 >> bit;
                                    }
                                }
                            }
                            escPos.write(bits);
                        }
                    }
                }
                escPos.write(27);
                escPos.write(100);
                escPos.write(4);
                byte[] escPosBytes = escPos.toByteArray();
                // Any exception from the package query counts as absent, not only a missing
                // package.
                boolean hasSunmi;
                try {
                    ctx.getPackageManager().getPackageInfo("woyou.aidlservice.jiuiv5", 0);
                    hasSunmi = true;
                } catch (Throwable e) {
                    hasSunmi = false;
                }
                // Routes run in order, and each later one runs only while via is still null. A
                // route that throws adds a labelled line to errors; a route that just returns
                // false adds nothing.
                if (hasSunmi) {
                    try {
                        if (PrinterHelper.printViaAidlService(ctx, escPosBytes)) via = "Sunmi";
                    } catch (Throwable e) {
                        errors.append("sunmi: ").append(e.getMessage()).append('\n');
                    }
                }
                if (via == null) {
                    try {
                        if (PrinterHelper.printViaPrinterManager(bitmap)) via = "Urovo";
                    } catch (Throwable e) {
                        errors.append("urovo: ").append(e.getMessage()).append('\n');
                    }
                }
                if (via == null) {
                    try {
                        String btName = PrinterHelper.printViaBluetooth(ctx, escPosBytes);
                        if (btName != null) via = "بلوتوث " + btName;
                    } catch (Throwable e) {
                        errors.append("bt: ").append(e.getMessage()).append('\n');
                    }
                }
                // As a last resort, success is marked as system when any third-party print service
                // is listed. This branch sends no bytes.
                if (via == null && !PrinterHelper.getThirdPartyPrintServices(ctx).isEmpty()) {
                    via = "system";
                }
                boolean ok = via != null;
                // On failure the message is the collected error lines. It is empty when every
                // route returned false without throwing.
                String msg = ok ? via : errors.toString().trim();
                // Posting runs the callback on the handler's thread instead of this worker.
                h.post(new DeferredAction(cb, ok, msg));
                break;
            }
            case 1: {
                String url = (String) payload;
                Context ctx = (Context) context;
                ImageView iv = (ImageView) handler;
                ImageView idx = (ImageView) callback;
                int w = ctx.getResources().getDisplayMetrics().widthPixels;
                Bitmap bmp = AdCarousel.downloadAdImage(w, url);
                if (bmp != null) {
                    HashMap<String, Bitmap> cache = AdCarousel.bitmapCache;
                    // The cache is shared, so access locks the map itself. When it holds more than
                    // 12 entries the whole map is cleared before the new entry is added, so it
                    // never exceeds 13.
                    synchronized (cache) {
                        if (cache.size() > 12) cache.clear();
                        cache.put(url, bmp);
                    }
                    // The view update is posted to the view's own thread. A null download leaves
                    // both the view and the cache untouched.
                    iv.post(new ViewBitmapTask(iv, idx, bmp, 4));
                }
                break;
            }
            case 2: {
                // Single-element arrays act as shared holders. Nothing happens when granted[0] is
                // true.
                boolean[] granted = (boolean[]) payload;
                Runnable[] start = (Runnable[]) context;
                LocationSampleListener cb3 = (LocationSampleListener) handler;
                TimedLocation[] result = (TimedLocation[]) callback;
                if (!granted[0]) {
                    // start[0] runs on this thread and must leave its result in result[0] before
                    // it returns, because the value is read right after. A valid location reports
                    // 1; anything else reports 3.
                    start[0].run();
                    TimedLocation r = result[0];
                    boolean ok = AppUtils.isValidLocation(r);
                    cb3.onSelected(r, ok ? 1 : 3);
                }
                break;
            }
            default: {
                Context ctx = (Context) context;
                UpdateInfo update = (UpdateInfo) payload;
                Handler h = (Handler) handler;
                ReopenHandler cb = (ReopenHandler) callback;

                // The download goes to a sibling .part file, which is renamed only after every
                // check passes.
                File dest = ApkProvider.getUpdateFile(ctx);
                File partial = new File(dest.getPath() + ".part");
                HttpURLConnection conn = null;
                try {
                    // A file already present that verifies against the expected hash and size is
                    // reused. Code 0 is posted, and the finally block runs with no connection to
                    // close.
                    if (dest.exists() && UpdateInfo.matchesExpected(update.sha256,
                            ReceiverRegistry.sha256OfFile(dest), update.size, dest.length())) {
                        h.post(new MessageRunnable(cb, 0));
                        return;
                    }
                    URL url = new URL(System.getProperty("boxit.updates", "https://updates.example").concat(update.url));
                    // The protocol check rejects any URL whose scheme is not https.
                    if (!url.getProtocol().equals("https")) throw new IOException("https");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(25000);
                    conn.setReadTimeout(60000);
                    // Redirects are not followed, so any non-200 status, a redirect included, ends
                    // in code 3.
                    conn.setInstanceFollowRedirects(false);
                    if (conn.getResponseCode() != 200) throw new IOException("status " + conn.getResponseCode());
                    long declared = conn.getContentLengthLong();
                    // The cap is 60 MiB (62,914,560 bytes). It is checked against the declared
                    // length, or update.size when none is sent, and again on every read, so an
                    // undeclared stream cannot grow past it.
                    long maxExpected = declared > 0 ? declared : update.size;
                    if (maxExpected > 60 * 1024 * 1024) throw new IOException("too large");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long bytes = 0;
                    int lastReported = -1;
                    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            digest.update(buf, 0, n);
                            bytes += n;
                            if (bytes > 60 * 1024 * 1024) throw new IOException("too large");
                            // Progress is a whole percentage of the expected size, posted only
                            // when it changes; 8 MiB of an expected 16 MiB gives 50. With no
                            // expected size the value stays -1 and is posted once.
                            int pct = maxExpected > 0 ? (int) (bytes * 100 / maxExpected) : -1;
                            if (pct != lastReported) {
                                lastReported = pct;
                                h.post(new TierActionTask(cb, pct, 1));
                            }
                        }
                    }
                    // A known content length must match the bytes read exactly. The hash then
                    // comes from the streamed digest, so the file is not read again.
                    if (declared > 0 && declared != bytes) throw new IOException("truncated");
                    if (!UpdateInfo.matchesExpected(update.sha256, UpdateInfo.toHex(digest.digest()), update.size, bytes))
                        throw new SecurityException("sha");
                    if (dest.exists()) dest.delete();
                    if (!partial.renameTo(dest)) throw new IOException("rename");
                    h.post(new MessageRunnable(cb, 1));
                } catch (SecurityException e) {
                    partial.delete();
                    h.post(new MessageRunnable(cb, 2));
                } catch (Exception e) {
                    partial.delete();
                    h.post(new MessageRunnable(cb, 3));
                } finally {
                    // This runs on every exit, including the early return for a reused file.
                    if (conn != null) conn.disconnect();
                }
                break;
            }
        }
    }
}
