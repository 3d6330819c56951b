/*
 * Implements three dialog button actions in one listener, chosen by kind, which is the last
 * constructor argument. first, second and third are cast to the types that kind expects, so a
 * mismatched kind throws a ClassCastException.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selvalor.boxit.MainActivity;

import app.ui.ResultViews;
import app.util.CashbackRequest;

/**
 * Dialog button handlers, selected by {@code kind}; each case keeps the
 * values captured at its call site.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogActionListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {

            case 0: {
                MainActivity a = (MainActivity) first;
                AlertDialog d = (AlertDialog) second;
                CashbackRequest r = (CashbackRequest) third;
                // The order dialog is dismissed and the activity's reference to it is cleared
                // before the request is declined.
                d.dismiss();
                a.orderDialog = null;
                a.app.respondToRequest(0, r.id, false);
                break;
            }

            case 1: {
                Context c = (MainActivity) first;
                String report = (String) second;
                String reasonTag = (String) third;
                ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    // The clip joins the report and the reason tag with a newline, under the label
                    // "printer". The confirmation toast is shown even when no clipboard service is
                    // returned.
                    cm.setPrimaryClip(ClipData.newPlainText("printer", report + "\n" + reasonTag));
                }
                Toast.makeText(c, "نُسخ ✅", Toast.LENGTH_SHORT).show();
                break;
            }

            // Every kind other than 0 or 1 lands here. The code is submitted first, and then the
            // result dialog is dismissed.
            default: {
                ResultViews a = (ResultViews) first;
                String name = (String) second;
                String code = (String) third;
                a.app.sendAd(name, code);
                a.dialog.dismiss();
                break;
            }
        }
    }
}
