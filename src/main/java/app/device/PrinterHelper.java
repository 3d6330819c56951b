/*
 * Finds a way to print receipts and sends image data through it. isPrinterAvailable decides
 * whether printing is offered by checking, in order, a remembered success, one installed service
 * package, a reflected PrinterManager class, installed print services and bonded Bluetooth
 * devices. The print paths are a bound binder service, the reflected manager, an RFCOMM socket and
 * a background task for bitmaps; each reports success so the caller can store the working route
 * with rememberPrintMethod. All settings live in one private SharedPreferences file, read through
 * getPrinterPrefs and the comma-joined string set helpers. renderTextImage turns collected line
 * items into a bitmap 384 px wide.
 */
package app.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import app.util.ItemCollector;
import app.util.LineItem;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Printer detection and printing helpers. */
public abstract class PrinterHelper {

    /**
     * Passed to createRfcommSocketToServiceRecord when connecting to the chosen Bluetooth printer.
     */
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Package names of known built-in printer services.
    public static final String[] PRINTER_SERVICE_PACKAGES = {
            "woyou.aidlservice.jiuiv5",
            "recieptservice.com.recieptservice",
            "net.nyx.printerservice",
            "com.iposprinter.iposprinterservice",
            "com.senraise.printer",
            "com.ciontek.printerservice",
            "com.telpo.tps550.api",
            "com.nexgo.oaf.apiv3",
            "com.pax.ipp.service",
            "com.urovo.sdk",
            "com.vanstone.appsdk.api",
    };

    /**
     * Whether printing is offered: off when disabled in settings, on when a print
     * already succeeded, otherwise on only if some printer path is found.
     */
    public static boolean isPrinterAvailable(Context context) {
        // Prefs come from the application context's file, so every caller sees the same "auto"
        // switch and the "ok" flag that rememberPrintMethod sets.
        SharedPreferences p = getPrinterPrefs(context);
        // "auto" defaults to true, so a fresh install checks for printers and only an explicit
        // false turns printing off.
        if (!p.getBoolean("auto", true)) return false;
        if (p.getBoolean("ok", false)) return true;

        // getPackageInfo throws when the package is not installed, and the catch turns that into
        // falling through to the next check.
        try { context.getPackageManager().getPackageInfo("woyou.aidlservice.jiuiv5", 0); return true; } catch (Throwable t) { /* غائبة */ }

        Class<?> cls = null;
        // The class is only looked up by name; its presence counts as a printer without creating
        // or opening it.
        try { cls = Class.forName("android.device.PrinterManager"); } catch (Throwable t) {}
        // Bluetooth is consulted only when the manager class is missing. A print service does not
        // count: its route sends no bytes, so auto-print would count the slip as printed.
        if (cls == null) {
            // a bonded Bluetooth printer is the last option
            try {
                if (findPrinterDevice(context) == null) return false;
            } catch (Throwable t) {
                // Any failure while listing bonded devices counts as having no printer.
                return false;
            }
        }
        return true;
    }

    /** The bonded Bluetooth device whose name looks most like a printer, or null. */
    public static BluetoothDevice findPrinterDevice(Context ctx) {
        // From Android 12 reading bonded devices needs BLUETOOTH_CONNECT, so without it null is
        // returned before the adapter is touched.
        boolean noPermission = lacksBluetoothConnectPermission(ctx);
        BluetoothDevice best = null;
        if (noPermission) return null;
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // A missing or switched-off adapter leaves best null.
        if (adapter != null && adapter.isEnabled()) {
            // Only a strictly higher score replaces the best, so devices scoring 0 are never
            // chosen and on equal scores the first device in the bonded set wins.
            int bestScore = 0;
            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                String name = dev.getName();
                // 2 = inner printer, 1 = generic printer name, 0 = anything else
                int score;
                if (name != null) {
                    String lower = name.toLowerCase(Locale.ROOT);
                    // This is checked before the generic patterns because "innerprinter" also
                    // contains "print". For example "InnerPrinter" scores 2, "pt-x" scores 1 and
                    // "Headset" scores 0.
                    if (lower.contains("innerprinter") || lower.contains("inner printer")) {
                        score = 2;
                    } else if (lower.contains("print") || lower.startsWith("pt-")
                            || lower.startsWith("mpt") || lower.contains("pos")) {
                        score = 1;
                    } else {
                        score = 0;
                    }
                } else {
                    score = 0;
                }
                if (score > bestScore) {
                    best = dev;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Sends raw bytes over RFCOMM to the best bonded printer and returns its name, or null when no
     * printer-like device is bonded; connect and write failures propagate as IOException after the
     * socket is closed.
     */
    public static String printViaBluetooth(Context ctx, byte[] data)
            throws IOException, InterruptedException {
        BluetoothDevice dev = findPrinterDevice(ctx);
        if (dev == null) return null;
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            sock.connect();
            OutputStream out = sock.getOutputStream();
            // Writes in 4096-byte chunks, each flushed and followed by a 30 ms pause; 10000 bytes
            // go out as 4096, 4096 and 1808.
            for (int off = 0; off < data.length; off += 4096) {
                out.write(data, off, Math.min(4096, data.length - off));
                out.flush();
                Thread.sleep(30);   // short pause after each 4 KB chunk
            }
            Thread.sleep(600);  // wait before closing the socket
            return dev.getName();
        } finally {
            // Close errors are swallowed so they never replace the returned name or an exception
            // already thrown.
            try { sock.close(); } catch (Throwable t) {}
        }
    }

    /** Remembers that printing worked and which way. */
    public static void rememberPrintMethod(Context c, String how) {
        // Setting "ok" makes every later isPrinterAvailable call return true at once; the route
        // name is kept under "how" and apply writes asynchronously.
        c.getApplicationContext()
                .getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE).edit()
                .putBoolean("ok", true).putString("how", how).apply();
    }

    /**
     * Always false below API 31, since this permission is only checked at runtime from Android 12.
     */
    public static boolean lacksBluetoothConnectPermission(Context c) {
        // API31+ (Android 12+): runtime
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && c.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static SharedPreferences getPrinterPrefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE);
    }

    /** Prints {@code bitmap} on a background thread. */
    public static void printBitmapAsync(ContextWrapper context, Bitmap bitmap, ResultCallback cb) {
        // Only the application context reaches the thread, so the task does not hold the caller's
        // wrapper while printing.
        Context app = context.getApplicationContext();
        // A Handler on the main looper gives the background task a way to post back to the UI
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(new BackgroundTask(bitmap, app, main, cb, 0), "app-print").start();
    }

    /**
     * Reads a set written by putStringSet as one comma-joined string. A key never written gives
     * null, while a stored empty string gives an empty set because empty pieces are skipped;
     * LinkedHashSet keeps the stored order.
     */
    public static LinkedHashSet<String> getStringSet(Context c, String key) {
        SharedPreferences p = c.getApplicationContext()
                .getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE);
        String raw = p.getString(key, null);
        if (raw == null) return null;
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String s : raw.split(","))
            if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** Renders the text lines into a bitmap 384 px wide. */
    public static Bitmap renderTextImage(ItemCollector slip) {
        // 384 px minus 6 px padding on each side leaves 372 px for wrapped text, with 10 px
        // margins top and bottom.
        final int PAPER_PX = 384, PAD = 6, MARGIN = 10;
        java.util.ArrayList<StaticLayout> lines = new java.util.ArrayList<>();
        // A first pass measures the total height so the bitmap can be created at its final size
        // before anything is drawn.
        int h = MARGIN;
        // Every item must be a LineItem, or the cast throws ClassCastException.
        for (Object o : slip.items) {
            LineItem it = (LineItem) o;
            // A null entry stands for a separator, which takes an 18 px band in both passes.
            if (it.separator) { lines.add(null); h += 18; continue; }
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(Color.BLACK);
            // bold is drawn as fake bold and centered centres the line.
            // The paragraph becomes right-to-left when the text holds any strong right-to-left
            // character.
            tp.setTextSize(it.textSize);
            tp.setFakeBoldText(it.bold);
            StaticLayout sl = StaticLayout.Builder
                    .obtain(it.text, 0, it.text.length(), tp, PAPER_PX - 2 * PAD)
                    .setAlignment(it.centered ? Layout.Alignment.ALIGN_CENTER
                                            : Layout.Alignment.ALIGN_NORMAL)
                    .setTextDirection(TextDirectionHeuristics.ANYRTL_LTR)
                    .setIncludePad(false)
                    .build();
            // Each block adds its wrapped height plus a 6 px gap. Two 30 px blocks around one
            // separator give 10 + 36 + 18 + 36 + 10 = 110 px, including the bottom margin.
            lines.add(sl); h += sl.getHeight() + 6;
        }
        Bitmap out = Bitmap.createBitmap(PAPER_PX, h + MARGIN, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(Color.WHITE);
        Paint rule = new Paint();
        rule.setColor(Color.BLACK);
        rule.setStrokeWidth(2f);
        int y = MARGIN;
        for (StaticLayout l : lines) {
            if (l == null) {
                // The rule sits at y + 9, the middle of the separator's 18 px band, and runs from
                // padding to padding.
                cv.drawLine(PAD, y + 9, PAPER_PX - PAD, y + 9, rule);
                y += 18;
                continue;
            }
            // save, translate and restore move the origin to the block's top-left for the layout's
            // draw, then put it back for the next item.
            cv.save(); cv.translate(PAD, y); l.draw(cv); cv.restore();
            y += l.getHeight() + 6;
        }
        return out;
    }

    /**
     * Joins entries with commas in iteration order, with no trailing comma, and an empty set is
     * stored as an empty string. Entries must not contain commas, because getStringSet splits on
     * them.
     */
    public static void putStringSet(Context c, String key, LinkedHashSet<String> set) {
        SharedPreferences.Editor e = c.getApplicationContext()
                .getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE).edit();
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = set.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(',');
        }
        e.putString(key, sb.toString()).apply();
    }

    /**
     * Binds to the service, checks that it answers, then sends code 4 with no data and code 11
     * with printableImg. Returns false when binding fails, no binder arrives within 4 s or the
     * status is empty, and true once both calls went through.
     */
    public static boolean printViaAidlService(Context ctx, byte[] printableImg)
            throws RemoteException, InterruptedException {
        final String SVC_PKG = "woyou.aidlservice.jiuiv5";
        final String SVC_ACT = SVC_PKG + ".IWoyouService";
        final String SVC_IFACE = SVC_PKG + ".IWoyouService";

        // The holder array and latch are handed to BinderConnection; the binder is read from
        // holder[0] only after the latch opens.
        IBinder[] holder = new IBinder[1];
        CountDownLatch latch = new CountDownLatch(1);
        BinderConnection conn = new BinderConnection(holder, latch);
        Intent intent = new Intent(SVC_ACT).setPackage(SVC_PKG);
        // A failed bind returns without unbinding, since the try that unbinds is only entered
        // after bindService succeeded.
        if (!ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)) return false;
        try {
            // A timeout and a null binder both give false, and the finally block still unbinds.
            if (!latch.await(4, TimeUnit.SECONDS) || holder[0] == null) return false;
            IBinder svc = holder[0];
            // the service must answer transaction 3 with a non-empty string
            Parcel d = Parcel.obtain(), r = Parcel.obtain();
            String status;
            try {
                d.writeInterfaceToken(SVC_IFACE);
                svc.transact(3, d, r, 0);
                // readException rethrows a failure reported by the remote side, so a failing
                // status call ends in an exception rather than false.
                r.readException();
                status = r.readString();
            } finally { d.recycle(); r.recycle(); }
            if (status == null || status.isEmpty()) return false;
            // Code 4 carries only the token and a null binder, and code 11 also carries the image
            // bytes. With flags 0, each call blocks until the reply arrives.
            transactPrint(svc, 4, null);
            transactPrint(svc, 11, printableImg);
            Thread.sleep(400);   // wait before unbinding
        } finally {
            // Unbinding errors are ignored so they cannot hide the return value or an earlier
            // exception.
            try { ctx.unbindService(conn); } catch (Throwable t) {}
        }
        return true;
    }

    /**
     * Flags 0 make the call synchronous, so it returns only after the remote side replies. A null
     * blob leaves the byte array out of the parcel entirely.
     */
    public static void transactPrint(IBinder svc, int code, byte[] blob)
            throws RemoteException {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
            if (blob != null) d.writeByteArray(blob);
            d.writeStrongBinder(null);  // null binder argument
            svc.transact(code, d, r, 0);
            r.readException();
        } finally { d.recycle(); r.recycle(); }
    }

    // Prints through android.device.PrinterManager, called by reflection.
    public static boolean printViaPrinterManager(Bitmap bmp)
            throws IllegalAccessException, InstantiationException,
                   NoSuchMethodException, InvocationTargetException {
        Class<?> cls;
        try { cls = Class.forName("android.device.PrinterManager"); }
        catch (Throwable t) { return false; }
        // Only a missing class yields false; reflection errors from construction or any later call
        // propagate to the caller.
        Object mgr = cls.getConstructor().newInstance();
        // open is called before the try, so if it throws, close is not attempted.
        cls.getMethod("open").invoke(mgr);
        try {
            cls.getMethod("setupPage", int.class, int.class)
                    .invoke(mgr, bmp.getWidth(), -1);
            cls.getMethod("drawBitmap", Bitmap.class, int.class, int.class)
                    .invoke(mgr, bmp, 0, 0);
            Object err = cls.getMethod("printPage", int.class).invoke(mgr, 0);
            // feed some paper; failures here are ignored
            try { cls.getMethod("paperFeed", int.class).invoke(mgr, 16); }
            catch (Throwable t) {}
            // only a non-zero Integer result counts as failure
            return !(err instanceof Integer && (Integer) err != 0);
        } finally {
            // close runs whether the printing steps succeeded or threw.
            try { cls.getMethod("close").invoke(mgr); } catch (Throwable t) {}
        }
    }

    // Packages of installed print services, without the system, Google and Mopria ones.
    public static ArrayList<String> getThirdPartyPrintServices(Context ctx) {
        // Services are found through the standard PrintService intent action, so every installed
        // print service plugin shows up here before filtering.
        ArrayList<String> thirdParty = new ArrayList<>();
        try {
            Intent intent = new Intent(android.printservice.PrintService.SERVICE_INTERFACE);
            java.util.List<ResolveInfo> services = ctx.getPackageManager()
                    .queryIntentServices(intent, 0);
            for (ResolveInfo ri : services) {
                String pkg = ri.serviceInfo == null ? "" : ri.serviceInfo.packageName;
                // contains skips repeats, so each package appears once, in the order first seen.
                if (pkg.equals("com.android.bips")
                 || pkg.startsWith("com.google.")
                 || pkg.equals("com.android.printspooler")
                 || pkg.startsWith("com.mopria")
                 || thirdParty.contains(pkg)) continue;      // لا تكرار
                thirdParty.add(pkg);
            }
        } catch (Throwable t) { /* لا يمكن الاستعلام، يعود فاضياً */ }
        // If the query throws, whatever was collected so far is returned, which is an empty or
        // partial list.
        return thirdParty;
    }
}
