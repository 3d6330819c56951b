/*
 * Serves two owners. For WidgetActivity it is the swipe listener: a confirmed order swipe requests
 * a courier from the panel's prep-time and fare inputs, as the main screen does. For CbAlertService
 * it receives each cash-back poll result: it releases the poll latch and the wake lock, rings,
 * vibrates and notifies for waiting orders not alerted before, clears the alert when none waits,
 * (with auto-print on) prints orders newly confirmed, and queues the next poll after the server's
 * interval. A null result (signed out) or cash-back switched off stops the service.
 */
package app.callbacks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;
import com.selvalor.boxit.R;
import com.selvalor.boxit.WidgetActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import app.device.PrinterHelper;
import app.ui.SwipeListener;
import app.util.AppUtils;
import app.util.CashbackRequest;
import app.util.DispatchConfig;
import app.util.DispatchState;

public final class AlertHandler implements SwipeListener {
    public final WidgetActivity activity;
    public final CbAlertService service;

    public AlertHandler(WidgetActivity activity) {
        this.activity = activity;
        this.service = null;
    }

    public AlertHandler(CbAlertService service) {
        this.activity = null;
        this.service = service;
    }

    @Override
    public void onSwipeConfirmed(int polarity) {
        // Only the order direction confirms here; the panel cancels through its own button.
        if (polarity != 1) return;
        WidgetActivity w = activity;
        // startRequestCount holds requestCount from before the order, so refresh sees when it lands.
        w.awaitingOrder = true;
        w.startRequestCount = w.app.requestCount;
        w.app.requestCourier("", w.durationInput.getText().toString(), w.fareInput.getText().toString());
        w.refresh();
    }

    @SuppressWarnings("unchecked")
    public void onAlertResult(DispatchState result) {
        CbAlertService s = service;
        // CbAlertTask set silenced as its in-flight latch; clearing it lets the next poll run.
        s.silenced = false;
        if (s.wakeLock != null && s.wakeLock.isHeld()) s.wakeLock.release();
        if (result == null) {
            s.stopSelf();
            return;
        }
        // A placeholder result (failed poll) carries only the retry delay in phase.
        if (!result.pendingReply) {
            // Cash-back is off for this restaurant: nothing to wait for, so the service ends.
            if (!result.waiting) {
                s.stopSelf();
                return;
            }
            ArrayList<CashbackRequest> orders = (ArrayList<CashbackRequest>) result.store;
            NotificationManager nm = s.getSystemService(NotificationManager.class);
            if (orders.isEmpty()) {
                if (nm != null) nm.cancel(7102);
                s.silence();
            }
            // pendingKeys holds the ids of the waiting orders already alerted; only others ring.
            CashbackRequest first = null;
            for (CashbackRequest o : orders) if (first == null && !s.pendingKeys.contains(o.id)) first = o;
            s.pendingKeys.clear();
            for (CashbackRequest o : orders) s.pendingKeys.add(o.id);
            if (first != null) {
                if (s.ringtone == null) {
                    try {
                        s.ringtone = RingtoneManager.getRingtone(s, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                        if (s.ringtone != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) RingtoneUtils.loopRingtone(s.ringtone);
                            s.ringtone.play();
                        }
                    } catch (Exception ignored) { }
                }
                s.startVibration();
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? ChannelHelper.createNotificationBuilder(s, "cb_ring_v1") : new Notification.Builder(s);
                PendingIntent silenceIntent = PendingIntent.getService(s, 2,
                        new Intent(s, CbAlertService.class).setAction(CbAlertService.ACTION_SILENCE), PendingIntent.FLAG_IMMUTABLE);
                Notification note = builder.setContentTitle("طلب كاش باك جديد")
                        .setContentText(first.getLabel())
                        .setSmallIcon(R.drawable.ic_bell)
                        .setAutoCancel(true)
                        .setContentIntent(s.buildContentIntent(1))
                        .addAction(0, "إسكات", silenceIntent)
                        .build();
                if (nm != null) nm.notify(7102, note);
                // The ringtone loops until silenced: by the user, or by silenceRunnable after 60 s.
                s.handler.removeCallbacks(s.silenceRunnable);
                s.handler.postDelayed(s.silenceRunnable, 60000L);
            }
            // A cash-back order prints once the restaurant has confirmed it, that is when it
            // shows up in recent. As with captain orders (printed_j), the ids printed are kept
            // (last 60) and the first run only records; isPrinterAvailable is false while
            // auto-print is switched off.
            if (PrinterHelper.isPrinterAvailable(s)) {
                LinkedHashSet<String> printed = PrinterHelper.getStringSet(s, "printed_cb");
                boolean firstRun = printed == null;
                if (firstRun) printed = new LinkedHashSet<>();
                ArrayList<CashbackRequest> confirmed = AppUtils.dedupeAndTrimRecent(printed, (ArrayList<CashbackRequest>) result.state);
                PrinterHelper.putStringSet(s, "printed_cb", printed);
                if (!firstRun && !confirmed.isEmpty()) {
                    BoxitApp app = (BoxitApp) s.getApplication();
                    String title = ((DispatchConfig) app.dispatch.state).restaurantName;
                    s.showOrderAlert(confirmed, 0, title.isEmpty() ? "كاش باك" : title,
                            new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US).format(new Date()));
                }
            }
        }
        s.handler.removeCallbacks(s.alertRunnable);
        s.handler.postDelayed(s.alertRunnable, result.phase * 1000L);
    }
}
