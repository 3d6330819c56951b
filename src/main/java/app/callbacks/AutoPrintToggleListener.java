/*
 * Handles a dialog button that flips the automatic printing preference from the value it had when
 * the dialog was built. It confirms the change with a toast.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.selvalor.boxit.CbAlertService;
import com.selvalor.boxit.MainActivity;

import app.device.PrinterHelper;

/** Toggles automatic printing; turning it back on also notifies the alert service. */
public final class AutoPrintToggleListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean wasAuto;

    public AutoPrintToggleListener(MainActivity act, boolean before) {
        activity = act;
        wasAuto = before;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        SharedPreferences p = PrinterHelper.getPrinterPrefs(activity);
        // The new value is the negation of wasAuto, not of the current preference, so repeated
        // clicks on the same dialog keep writing the same value.
        p.edit().putBoolean("auto", !wasAuto).apply();
        if (!wasAuto) {
            CbAlertService.notifyAlert(activity);
        }
        Toast.makeText(activity, wasAuto ? "توقّفت الطباعة التلقائية" : "✅ رجعت الطباعة التلقائية", Toast.LENGTH_SHORT).show();
    }
}
