/*
 * Click listener whose kind picks both the branch and how owner, arg and extra are cast. Kinds 0
 * and 1 open a second confirmation AlertDialog on the activity. Its positive button goes to
 * DialogActionListener or DialogClickListener, and its negative button has a null listener, so it
 * only closes. Any other kind opens a 24-hour TimePickerDialog set to the current time, which
 * reports back through TimeSetListener to the captured choice and button.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;

import com.selvalor.boxit.MainActivity;

import app.ui.ClosureDialog;
import app.ui.Choice;
import app.ui.TimeSetListener;
import app.util.ActiveOrder;
import app.util.AppUtils;
import app.util.CashbackRequest;

import java.util.Calendar;

/** Click listeners over captured items, selected by kind. */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object arg;
    public final Object extra;

    /** @param kind which listener: 0 = an order's reject confirmation, 1 = an order's cancel confirmation, any other = a closure-day's time-picker field. */
    public ActionClickListener(Object owner, Object arg, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                AlertDialog requestDialog = (AlertDialog) arg;
                CashbackRequest request = (CashbackRequest) extra;
                // The first dialog and the request are handed to the reject listener, which acts
                // on them; requestDialog is not dismissed here.
                new AlertDialog.Builder(activity).setTitle("رفض الطلب؟")
                        .setMessage("الطلب ما بيوصل للكباتن والزبون بيوصله إنو انلغى.")
                        .setPositiveButton("رفض", new DialogActionListener(activity, requestDialog, request, 0))
                        .setNegativeButton("رجوع", null).show();
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                ActiveOrder order = (ActiveOrder) arg;
                String orderId = (String) extra;
                new AlertDialog.Builder(activity)
                        .setMessage("متأكد بدك تلغي " + AppUtils.orderLabel(order) + "؟")
                        .setPositiveButton("نعم، ألغِ", new DialogClickListener(activity, orderId, 1))
                        .setNegativeButton("لا", null).show();
                break;
            }
            default: {
                ClosureDialog closure = (ClosureDialog) owner;
                Choice choice = (Choice) arg;
                Button button = (Button) extra;
                // A fresh Calendar on each click makes the picker start at the current hour and
                // minute; the final true selects 24-hour mode.
                Calendar cal = Calendar.getInstance();
                new TimePickerDialog(closure.activity, new TimeSetListener(choice, button),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                break;
            }
        }
    }
}
