/*
 * Serves two unrelated roles, chosen by the constructor arguments. As a JsonSource, it posts the
 * payload as a close request with the caller's token. As a ResultCallback, it reacts to a printer
 * test outcome on the activity. Each role casts context and payload to its own types, so an object
 * built for one role throws a ClassCastException if it is used for the other. A test result takes
 * one of three paths: a system print job, a success dialog that records the printer, or a
 * diagnostic report with a copy button.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;
import com.selvalor.boxit.MainActivity;

import app.device.BitmapPrintAdapter;
import app.device.PrinterHelper;
import app.device.ResultCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Posts a close request when built with the {@code BoxitApp} and the request
 * body; handles a printer test result when built with the
 * {@code MainActivity} and the test bitmap. When no printer is reached, a
 * diagnostic report is shown.
 */
public final class CloseRequestTask implements JsonSource, ResultCallback {

    public final ContextWrapper context;
    public final Object payload;

    public CloseRequestTask(ContextWrapper context, Object payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    public JSONObject load(String token) throws Exception {
        // In this role, payload must be the JSONObject request body and context the app. The token
        // is forwarded exactly as given.
        return ((BoxitApp) context).deviceApi
                .request("POST", "/restaurant/close-requests", (JSONObject) payload, token, null);
    }

    @Override
    public void onResult(String message, boolean success) {
        final MainActivity a = (MainActivity) context;
        final Bitmap bm = (Bitmap) payload;
        // The printing flag is cleared before the finishing check, so it is reset even when the
        // activity is closing and no dialog can be shown.
        a.printing = false;
        if (a.isFinishing()) {
            return;
        }
        if (success && "system".equals(message)) {
            // Send the bitmap through the Android print framework on a 58 mm roll.
            PrintManager pm = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
            if (pm != null) {
                // The height in mils keeps the bitmap's aspect ratio at a width of 2283 mils, with
                // a floor of 1000. Long arithmetic avoids int overflow. For example, a 384x1200
                // bitmap gives 1200*2283/384 = 7134, while a 384x100 bitmap gives 594, which is
                // raised to 1000.
                int height = Math.max(1000, (int) (bm.getHeight() * 2283L / bm.getWidth()));
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(new PrintAttributes.MediaSize("selvalor_58", "58mm", 2283, height))
                        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                pm.print("تجربة الطابعة", new BitmapPrintAdapter(bm), attrs);
            }
        } else if (success) {
            // This is true when the printer prefs have no "ok" flag set yet. It is read before
            // markPrinterOk runs, so it reflects the state prior to this success.
            boolean firstEver = !a.getSharedPreferences("selvalor_printer", Context.MODE_PRIVATE).getBoolean("ok", false);
            PrinterHelper.rememberPrintMethod(a, message);
            CbAlertService.notifyAlert(a);
            // Only on the first successful test is the stored orders signature emptied and the
            // order list rendered again.
            if (firstEver) {
                a.lastOrdersSignature = "";
                a.updateOrderList();
            }
            new AlertDialog.Builder(a)
                    .setTitle("🖨\uFE0F انبعتت للطابعة")
                    .setMessage("إذا طلعت الورقة، الطباعة جاهزة ✅\n"
                            + "كل طلب رح ينطبع لحالو أول ما يتأكّد.\n\n("
                            + message + ")")
                    .setPositiveButton("تمام", null)
                    .show();
        } else {
            // Diagnostic report: device, installed printer services and Bluetooth state.
            StringBuilder msg = new StringBuilder();
            msg.append("الجهاز: ").append(Build.MANUFACTURER)
               .append(" / ").append(Build.BRAND)
               .append(" / ").append(Build.MODEL)
               .append(" (").append(Build.DEVICE).append(")\n");
            msg.append("أندرويد ").append(Build.VERSION.RELEASE)
               .append(" — SDK ").append(Build.VERSION.SDK_INT);
            // Which known printer service packages are installed?
            ArrayList<String> svcs = new ArrayList<>();
            for (String p : PrinterHelper.PRINTER_SERVICE_PACKAGES) {
                // getPackageInfo throws when the package is absent, so only installed packages
                // reach the list.
                try { a.getPackageManager().getPackageInfo(p, 0); svcs.add(p); }
                catch (Throwable ignored) {}
            }
            boolean nativePm = false;
            // The class lookup only probes whether the native printer API exists. Any failure
            // leaves nativePm false.
            try { Class.forName("android.device.PrinterManager"); nativePm = true; }
            catch (Throwable ignored) {}
            if (nativePm) {
                svcs.add("android.device.PrinterManager");
            }
            msg.append("\nخدمات طابعة: ")
               .append(svcs.isEmpty() ? "—" : TextUtils.join("، ", svcs));
            ArrayList<String> third = PrinterHelper.getThirdPartyPrintServices(a);

            msg.append("\nخدمات طباعة النظام: ")
               .append(third.isEmpty() ? "—" : TextUtils.join("، ", third));
            // Bluetooth state and paired devices.
            try {
                // Any exception thrown anywhere in this Bluetooth block is caught below and
                // appended as its class name, so the rest of the report still shows.
                if (PrinterHelper.lacksBluetoothConnectPermission(a)) {
                    msg.append("\nبلوتوث: بلا إذن");
                } else {
                    BluetoothManager btm =
                        (BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter btA =
                        btm == null ? null : btm.getAdapter();
                    if (btA == null) msg.append("\nبلوتوث: غير موجود");
                    else if (!btA.isEnabled()) msg.append("\nبلوتوث: مطفي");
                    else {
                        ArrayList<String> bonded = new ArrayList<>();
                        // String.valueOf turns a device with no name into the text "null" instead
                        // of failing.
                        for (BluetoothDevice d : btA.getBondedDevices())
                            bonded.add(String.valueOf(d.getName()));
                        msg.append("\nبلوتوث مقترن: ")
                           .append(bonded.isEmpty() ? "—" : TextUtils.join("، ", bonded));
                    }
                }
            } catch (Throwable t) { msg.append("\nبلوتوث: ").append(t.getClass().getSimpleName()); }
            final String report = msg.toString();
            // The copy button uses DialogActionListener kind 1, which puts the report and the
            // failure message on the clipboard.
            new AlertDialog.Builder(a)
                    .setTitle("ما لقينا الطابعة")
                    .setMessage("ما قدرنا نوصل لطابعة هالجهاز. صوّر هالشاشة وابعتها للإدارة لنضيف دعم جهازك:\n\n" + report)
                    .setPositiveButton("نسخ", new DialogActionListener(a, report, message, 1))
                    .setNegativeButton("إغلاق", null)
                    .show();
        }
    }
}
