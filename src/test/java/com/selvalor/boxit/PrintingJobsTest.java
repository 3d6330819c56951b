/*
 * Robolectric tests for the receipt printer dialog opened from the drawer. They cover a test slip
 * on a paired Bluetooth printer once the connect permission is answered, the diagnostics report
 * and its clipboard copy when no route prints, the auto-print switch, and the order in which print
 * routes are tried. The devices are simulated: BluetoothPrinterStandIn pairs a printer, a Binder
 * subclass is bound as a vendor print service, and a resolve entry registers a system
 * PrintService. Permission requests are answered by feeding results back to the activity. Checks
 * read the dialog text, the bytes each device received, the "ok", "how" and "auto" keys in the
 * "selvalor_printer" preferences, and the services started.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Parcel;
import android.printservice.PrintService;

import app.device.PrinterHelper;

import boxit.stub.BackendStub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 15: receipt printing from the printer dialog, the auto-print switch and the print routes. */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobsTest {
    /**
     * This package name is used three times: for the installed package, for the action of the bind
     * intent, and as the interface descriptor SunmiStandIn enforces.
     */
    static final String SUNMI = "woyou.aidlservice.jiuiv5";
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    /** Signs in as the restaurant and opens the drawer's printer dialog. */
    AlertDialog printerDialog() {
        // The sign-in runs only when no session exists, so a second call in the same test reuses
        // the session. The location permission raised during sign-in is denied so it does not hold
        // up the Bluetooth request that comes next.
        if (!d.app().hasSession()) {
            d.signIn(BackendStub.RESTAURANT_PHONE);
            answerPermissions(false); // the location asked for on the way in
        }
        // The drawer glyph is waited for before the drawer is opened, so the click does not run
        // before the main screen is built.
        d.waitForText("☰");
        d.drawer("🖨️ طابعة الفواتير");
        // The latest dialog is taken to be the printer dialog the drawer row just opened.
        return latest();
    }

    /**
     * The user answers the system permission dialogs the app opened: the result comes back through
     * the activity as on a phone (an unanswered request makes Android refuse the next one at once).
     */
    void answerPermissions(boolean grant) { answerPermissions(d, grant); }

    static void answerPermissions(AppDriver d, boolean grant) {
        ShadowActivity.IntentForResult asked;
        // The loop drains every activity started for a result. Entries without the
        // permission-names extra are skipped by the continue, which fetches the next one.
        while ((asked = shadowOf(d.activity).getNextStartedActivityForResult()) != null) {
            String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (names == null) continue;
            // Granting also updates the shadow application's permissions, so later permission
            // checks in the app see them. A denial only sends the denied results.
            if (grant) shadowOf(d.app()).grantPermissions(names);
            // One result is built per requested name, all with the same grant or deny value.
            int[] results = new int[names.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowOf(d.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        // The driver idles so the activity's result callbacks have run before the caller makes its
        // checks.
        d.idle();
    }

    /**
     * This returns null when no dialog has been shown yet; waitForDialog guards against that.
     */
    static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String text(AlertDialog dialog) { return AppDriver.screenText(dialog.getWindow().getDecorView()); }

    /**
     * The condition needs the latest dialog to be showing and to contain the title. On timeout the
     * error is rethrown with that dialog's text, or "none", to show what was on screen.
     */
    AlertDialog waitForDialog(String title) {
        try {
            d.waitUntil("dialog " + title, () -> latest() != null && latest().isShowing() && text(latest()).contains(title));
        } catch (AssertionError e) {
            throw new AssertionError("last dialog:\n" + (latest() == null ? "none" : text(latest())), e);
        }
        return latest();
    }

    /**
     * Mode 0 is MODE_PRIVATE. The tests read the keys "ok", "how" and "auto" from this file.
     */
    SharedPreferences prefs() { return d.app().getSharedPreferences("selvalor_printer", 0); }

    @Test
    public void testSlipPrintsOnTheBondedBluetoothPrinterAfterTheConnectPermission() throws Exception {
        BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.pair("InnerPrinter", false);
        AlertDialog dialog = printerDialog();
        // Auto-print is on when nothing has been stored yet.
        assertTrue(text(dialog).contains("الطباعة التلقائية شغّالة ✅"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "اطبع ورقة تجربة"
        d.idle();
        // Request code 46 is the app's Bluetooth connect request, as the next check shows. No
        // bytes reach the printer until it is answered.
        assertEquals(46, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, printer.bytes().length);
        answerPermissions(true);
        // Granting lets the slip go out, and the success dialog names the route it used.
        AlertDialog done = waitForDialog("🖨️ انبعتت للطابعة");
        assertTrue(text(done).contains("(بلوتوث InnerPrinter)"));
        assertTrue(printer.gotSlip());
        // After a successful print, "ok" is true and "how" holds the same route label the dialog
        // showed.
        assertTrue(prefs().getBoolean("ok", false));
        assertEquals("بلوتوث InnerPrinter", prefs().getString("how", ""));
    }

    @Test
    public void withNoPrinterTheDiagnosticsShowAndCopyPutsThemOnTheClipboard() {
        // No printer is paired in this test, so after the denial nothing can print and the report
        // dialog appears.
        AlertDialog dialog = printerDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        assertEquals(46, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        answerPermissions(false);
        AlertDialog report = waitForDialog("ما لقينا الطابعة");
        assertTrue(text(report).contains("بلوتوث: بلا إذن"));
        // The report's positive button copies its text. The clipboard's first item should begin
        // with the device line and contain the Bluetooth status.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "نسخ"
        d.idle();
        ClipboardManager cm = d.app().getSystemService(ClipboardManager.class);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("الجهاز: ") && copied.contains("بلوتوث: بلا إذن"));
        assertEquals("نُسخ ✅", ShadowToast.getTextOfLatestToast());
        // A failed test leaves "ok" unset, so the default false is read.
        assertFalse(prefs().getBoolean("ok", false));
    }

    @Test
    public void autoPrintSwitchIsKeptInThePrinterPreferences() throws Exception {
        // A printer is paired here, so availability depends only on the auto switch.
        BluetoothPrinterStandIn.pair("MPT-II", true);
        AlertDialog dialog = printerDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "وقّف الطباعة التلقائية"
        d.idle();
        assertFalse(prefs().getBoolean("auto", true));
        assertEquals("توقّفت الطباعة التلقائية", ShadowToast.getTextOfLatestToast());
        // With auto-print off, isPrinterAvailable reports false even though a printer is paired.
        assertFalse(PrinterHelper.isPrinterAvailable(d.app()));

        // This drains the services already started, so the next getNextStartedService returns only
        // what turning auto-print back on starts.
        while (shadowOf(d.app()).getNextStartedService() != null) { }
        // The second call skips sign-in because the session from the first is still held.
        dialog = printerDialog();
        assertTrue(text(dialog).contains("الطباعة التلقائية موقّفة."));
        assertTrue(text(dialog).contains("شغّل الطباعة التلقائية"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        d.idle();
        assertTrue(prefs().getBoolean("auto", false));
        assertEquals("✅ رجعت الطباعة التلقائية", ShadowToast.getTextOfLatestToast());
        assertTrue(PrinterHelper.isPrinterAvailable(d.app()));
        Intent started = shadowOf(d.app()).getNextStartedService(); // the alert service, to print what waits
        assertEquals(CbAlertService.class.getName(), started.getComponent().getClassName());
    }

    /** A Sunmi printer service: answers its version (3) and takes init (4) and raw ESC/POS data (11). */
    static final class SunmiStandIn extends Binder {
        /**
         * Collects the byte arrays of every code-11 call, in order, for the test to inspect.
         */
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();

        /**
         * The interface token is checked on every call. Every code gets a no-exception reply
         * header, code 3 also gets a version string, and every call returns true as handled.
         */
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(SUNMI + ".IWoyouService");
            if (code == 11) raw.writeBytes(data.createByteArray());
            reply.writeNoException();
            if (code == 3) reply.writeString("1.0");
            return true;
        }
    }

    @Test
    public void theFirstRouteThatAnswersPrintsAndAPrintServiceAloneIsNoAutoPrinter() throws Exception {
        // Only a PrintService resolve entry is registered at first, with no Bluetooth printer and
        // no vendor package.
        PackageManager pm = d.app().getPackageManager();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.vendor.print";
        ri.serviceInfo.name = "com.vendor.print.Service";
        shadowOf(pm).addResolveInfoForIntent(new Intent(PrintService.SERVICE_INTERFACE), ri);
        assertFalse(PrinterHelper.isPrinterAvailable(d.app())); // its route sends no bytes

        // Pairing a Bluetooth printer is enough to make a printer available.
        BluetoothPrinterStandIn bluetooth = BluetoothPrinterStandIn.pair("InnerPrinter", true);
        assertTrue(PrinterHelper.isPrinterAvailable(d.app()));
        // The vendor package is installed, and its bind intent is resolved to the SunmiStandIn
        // binder under a component in that package.
        PackageInfo sunmi = new PackageInfo();
        sunmi.packageName = SUNMI;
        sunmi.applicationInfo = new ApplicationInfo();
        sunmi.applicationInfo.packageName = SUNMI;
        shadowOf(pm).installPackage(sunmi);
        SunmiStandIn service = new SunmiStandIn();
        shadowOf(d.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SUNMI + ".IWoyouService").setPackage(SUNMI), new ComponentName(SUNMI, SUNMI + ".Service"), service);

        AlertDialog dialog = printerDialog();
        // The test slip goes out. The dialog names the vendor route, and the paired Bluetooth
        // printer receives nothing, so only the first route that answered printed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = waitForDialog("🖨️ انبعتت للطابعة");
        assertTrue(text(done).contains("(Sunmi)"));
        // These are the bytes the service received through code 11, across all calls.
        byte[] sent = service.raw.toByteArray();
        assertEquals(0x1b, sent[0]);
        assertEquals(0x40, sent[1]);
        assertEquals(48, sent[6]); // 384 px = 48 bytes a row
        assertEquals(4, sent[sent.length - 1]);
        assertEquals(0, bluetooth.bytes().length);
        ShadowActivity.PermissionsRequest asked = shadowOf(d.activity).getLastRequestedPermission();
        // The assertion passes when no permission was asked at all, or when the last request had a
        // code other than 46.
        assertTrue("granted already: not asked", asked == null || asked.requestCode != 46);
        // "how" stores the label of the route that printed.
        assertEquals("Sunmi", prefs().getString("how", ""));
    }
}

