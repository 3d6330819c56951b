/*
 * Updates a countdown label once per second while its dialog is open, counting from the
 * CashbackRequest's deadlineAt.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.CashbackRequest;

import com.selvalor.boxit.MainActivity;

public final class CountdownTicker implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final TextView view;
    public final CashbackRequest timer;

    public CountdownTicker(MainActivity activity, AlertDialog dialog, TextView view, CashbackRequest timer) {
        this.activity = activity;
        this.dialog = dialog;
        this.view = view;
        this.timer = timer;
    }

    @Override
    public final void run() {
        // Once the dialog is no longer showing, the task stops rescheduling and the loop ends.
        if (!dialog.isShowing()) return;
        long created = timer.deadlineAt;
        long offset = activity.app.serverTimeOffset;
        // Now is local epoch seconds shifted by serverTimeOffset, so the countdown follows server
        // time; for example, offset 5 and local 1000 give 1005.
        view.setText(AppUtils.formatCountdown(created, offset + (System.currentTimeMillis() / 1000L)));
        activity.mainHandler.postDelayed(this, 1000L);
    }

}
