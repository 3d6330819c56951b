/*
 * Routes three kinds of callbacks to MainActivity: a swipe confirmation that submits an order, the
 * end of a print job, and a location result. The location result may run a deferred action, and
 * showInfoDialog displays an ad's details in an alert.
 */
package app.callbacks;

import android.app.AlertDialog;

import app.device.PrinterHelper;
import app.device.ResultCallback;
import app.ui.SwipeListener;
import app.util.AdItem;
import app.util.TimedLocation;

import com.selvalor.boxit.MainActivity;

public final class MainActivityCallbacks implements SwipeListener, ResultCallback, app.ui.ResultCallback {
    public final MainActivity activity;

    @Override
    public void onSwipeConfirmed(int value) {
        // Only value 1 submits the order, using the current texts of the note, prep time and fare
        // inputs; other values do nothing.
        if (value == 1) {
            activity.app.requestCourier(
                    activity.orderNoteInput.getText().toString(),
                    activity.prepTimeInput.getText().toString(),
                    activity.fareInput.getText().toString());
            return;
        }
    }

    @Override
    public void onResult(String printerType, boolean success) {
        // The printing flag is cleared and ActionRunner kind 25 is posted after 800 ms whether or
        // not printing succeeded; only a successful non-system printer is marked OK.
        activity.printing = false;
        if (success && !"system".equals(printerType)) {
            PrinterHelper.rememberPrintMethod(activity, printerType);
        }
        activity.mainHandler.postDelayed(new ActionRunner(activity, 25), 800);
    }

    @Override
    public void onResult(TimedLocation timedLocation) {
        activity.app.onLocationResult(timedLocation);
        // The pending action is taken and cleared before it runs, so it runs at most once; it is
        // dropped if the fix is null or the app is busy.
        Runnable pendingAction = activity.pendingAction;
        activity.pendingAction = null;
        if (pendingAction != null && timedLocation != null && !activity.app.requestPending) {
            pendingAction.run();
        }
    }

    public MainActivityCallbacks(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
    public void showInfoDialog(AdItem ad) {
        // Empty optional sections are left out, and the address is preceded by a blank line and a
        // label; the button has no listener, so it only dismisses.
        new AlertDialog.Builder(activity)
            .setTitle(ad.title)
            .setMessage(ad.subtitle
                     + (ad.restaurantName.isEmpty()   ? "" : "\n" + ad.restaurantName)
                     + (ad.location.isEmpty() ? "" : "\n" + ad.location)
                     + (ad.address.isEmpty()     ? "" : "\n\nالعنوان: " + ad.address))
            .setPositiveButton("حسناً", null)
            .show();

    }
}
