/*
 * A foreground service that stays alive to raise alerts for incoming cashback orders and to print
 * order slips. The static instance lets notifyAlert reuse a running service by posting
 * alertRunnable to its main-thread handler; if no service is running, it starts one instead.
 * silenceRunnable and the ringtone are cleared by silence(), which the silence action and
 * onDestroy both call. showOrderAlert lays out one order's slip and prints it, passing the same
 * arguments on to a RetryAlertTask.
 */
package com.selvalor.boxit;

import app.callbacks.RetryAlertTask;
import app.callbacks.CbAlertTask;
import app.callbacks.ChannelHelper;
import app.callbacks.NotificationHelper;
import app.device.PrinterHelper;
import app.util.CashbackRequest;
import app.util.ItemCollector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.HashSet;

public final class CbAlertService extends Service {

    public static final String ACTION_SILENCE = "com.selvalor.boxit.CB_SILENCE";
    /**
     * Set in onCreate and cleared first in onDestroy; notifyAlert uses it to tell whether the
     * service is running.
     */
    public static CbAlertService instance;

    /**
     * Bound to the main looper, so both posted tasks run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Ringtone ringtone;
    public PowerManager.WakeLock wakeLock;
    public final HashSet<String> pendingKeys = new HashSet<>();
    public final CbAlertTask alertRunnable = new CbAlertTask(this, 0);
    public final CbAlertTask silenceRunnable = new CbAlertTask(this, 1);
    public boolean silenced;

    /**
     * When the service is running, the alert task is removed before being posted, so repeated
     * calls leave at most one queued run. Otherwise the service is started and onStartCommand
     * posts it.
     */
    public static void notifyAlert(final Context context) {
        final CbAlertService running = instance;
        if (running != null) {
            final Handler h = running.handler;
            final CbAlertTask alert = running.alertRunnable;
            h.removeCallbacks(alert);
            h.post(alert);
            return;
        }
        try {
            final Intent i = new Intent(context, CbAlertService.class);
            // Any exception from starting the service is swallowed, so the caller never sees a
            // failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ChannelHelper.startForegroundService(context, i);
            else context.startService(i);
        } catch (final Exception ignored) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both channels are registered before the notification below is built on the cb_run_v1
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                final NotificationChannel run = ChannelHelper.createRequestChannel();
                ChannelHelper.hideBadge(run);
                nm.createNotificationChannel(run);
                final NotificationChannel ring = ChannelHelper.createRingChannel();
                ChannelHelper.silenceChannel(ring);
                ChannelHelper.disableVibration(ring);
                ChannelHelper.setLockscreenPublic(ring);
                nm.createNotificationChannel(ring);
            }
        }
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ChannelHelper.createNotificationBuilder(this, "cb_run_v1") : new Notification.Builder(this);
        final Notification note = builder.setContentTitle("جرص كاش باك")
                .setContentText("عم نستقبل طلبات كاش باك لمطعمك")
                .setSmallIcon(R.drawable.ic_bell)
                .setOngoing(true)
                .setContentIntent(buildContentIntent(0))
                .build();
        // On API 34 and later the helper enters foreground. Earlier versions call startForeground
        // with id 7101.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) NotificationHelper.startForegroundNotification(this, note);
        else startForeground(7101, note);
        try {
            // Not reference-counted, so one release in onDestroy frees it however often it was
            // acquired. If creation fails the field stays null, which onDestroy checks.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "selvalor:cb-orders");
            wakeLock.setReferenceCounted(false);
        } catch (final Exception ex) { wakeLock = null; }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The silence action only stops the sound and queues no alert.
        if (intent != null && ACTION_SILENCE.equals(intent.getAction())) {
            silence();
            return START_STICKY;
        }
        // Remove-then-post coalesces rapid starts into a single pending alert run.
        handler.removeCallbacks(alertRunnable);
        handler.post(alertRunnable);
        // START_STICKY lets the system recreate the service. The redelivered intent may be null,
        // which takes the alert path.
        return START_STICKY;
    }

    @Override public IBinder onBind(final Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Clearing instance first makes later notifyAlert calls start a new service instead of
        // posting to this one. Passing null drops both queued tasks.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        silence();
        final NotificationManager nm = getSystemService(NotificationManager.class);
        // Cancels notification 7102, which is separate from the foreground notification 7101.
        if (nm != null) nm.cancel(7102);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    /**
     * Repeat calls are harmless because the ringtone is nulled after stopping. Errors from stop
     * are ignored.
     */
    public void silence() {
        handler.removeCallbacks(silenceRunnable);
        if (ringtone != null) {
            try { ringtone.stop(); } catch (Exception ignored) { }
            ringtone = null;
        }
    }

    /**
     * The request code separates PendingIntents. FLAG_UPDATE_CURRENT refreshes the cb_orders extra
     * on an existing one.
     */
    public PendingIntent buildContentIntent(final int requestCode) {
        return PendingIntent.getActivity(this, requestCode,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("cb_orders", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startVibration() {
        try {
            final Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                // Starts at once, then vibrates 600 ms three times with 300 ms gaps. The -1 on
                // older APIs means no repeat.
                final long[] pattern = {0, 600, 300, 600, 300, 600};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vib.vibrate(ChannelHelper.createVibrationEffect(pattern));
                }
                else vib.vibrate(pattern, -1);
            }
        } catch (final Exception ignored) { }
    }

    // Builds the printable slip for the order at index and hands it to the printer.
    public void showOrderAlert(final ArrayList<CashbackRequest> orders, final int index, final String key, final String ding) {
        // An index at or past the end of the list returns without printing anything.
        if (index >= orders.size()) return;
        final CashbackRequest order = orders.get(index);
        final ItemCollector il = new ItemCollector();
        il.addItem(key, 30, true, true);
        il.addItem(order.getLabel(), 36, true, true);
        il.addItem(ding, 22, false, true);
        il.addSeparator();
        final ArrayList<String> items = order.items;
        final ArrayList<Long> prices = order.linePrices;
        if (!items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                // Items beyond the end of linePrices get -1, and their lines print without a price.
                final long price = i < prices.size() ? prices.get(i) : -1;
                // Prices are divided by 100 as longs, dropping the remainder, so 1250 is formatted
                // as 12.
                final String line = items.get(i) + (price >= 0 ? "  —  " + ItemCollector.formatPrice(price / 100) : "");
                il.addItem(line, 26, true, false);
            }
        } else if (!order.itemsSummary.isEmpty()) {
            // With no items, itemsSummary is split on an Arabic comma followed by a space, and
            // each part becomes a line.
            for (final String item : order.itemsSummary.split("، ")) il.addItem(item, 26, true, false);
        }
        // The separator appears only when some item lines were printed.
        if (!order.itemsSummary.isEmpty() || !items.isEmpty()) il.addSeparator();
        long total = -1;
        // goodsTotal is the subtotal in hundredths, and total stays -1 when no subtotal
        // exists. With goodsTotal 5000 and discount 700, total is 50 − 7 = 43, clamped at 0.
        if (order.goodsTotal >= 0) {
            il.addItem("المجموع: " + ItemCollector.formatPrice(order.goodsTotal / 100), 24, false, false);
            total = order.goodsTotal / 100;
            if (order.discount > 0) {
                il.addItem("الخصم: - " + ItemCollector.formatPrice(order.discount / 100), 24, false, false);
                total = Math.max(0, total - order.discount / 100);
            }
        }
        // freeDelivery prints free delivery and adds nothing; otherwise deliveryFare is added
        // without dividing by 100, so a fee of 5 turns 43 into 48.
        if (order.freeDelivery) il.addItem("التوصيل: مجاني", 24, false, false);
        else if (order.deliveryFare > 0) {
            il.addItem("التوصيل: " + ItemCollector.formatPrice(order.deliveryFare), 24, false, false);
            if (total >= 0) total += order.deliveryFare;
        }
        // The grand total line appears only when a subtotal was printed.
        if (total >= 0) il.addItem("الإجمالي: " + ItemCollector.formatPrice(total), 32, true, false);
        // paidFromWallet picks the wallet payment label; otherwise the cash label is used.
        il.addItem(order.paidFromWallet ? "الدفع: من المحفظة" : "الدفع: نقداً", 24, false, false);
        if (!order.customerAlias.isEmpty()) il.addItem("الزبون: " + order.customerAlias, 24, false, false);
        if (!order.note.isEmpty()) il.addItem("ملاحظات: " + order.note, 26, false, false);
        il.addSeparator();
        il.addItem("كاش باك", 20, false, true);
        // The slip is rendered to an image and printed asynchronously. The callback gets the same
        // list, index, key and ding.
        PrinterHelper.printBitmapAsync(this, PrinterHelper.renderTextImage(il),
                new RetryAlertTask(this, orders, index, key, ding));
    }
}
