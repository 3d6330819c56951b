/*
 * Groups single calls to APIs added in newer Android releases: notification channels, vibration
 * effects, foreground service start, autofill and focus highlight flags, and non-exported
 * receivers. Each method makes one call and returns its result, if any. The two channel factories
 * build the quiet running-service channel and the high-importance alert channel.
 */
package app.callbacks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.VibrationEffect;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;

/**
 * Thin wrappers around notification-channel, vibration, foreground-service,
 * view and receiver calls that need newer API levels.
 */
public abstract class ChannelHelper {

    /** Channel for the running service notification. */
    public static NotificationChannel createRequestChannel() {
        // IMPORTANCE_MIN keeps the running-service notification out of sight in the status bar.
        // Android keeps a channel's importance once the channel is created, so changing it later
        // needs a new id.
        return new NotificationChannel("cb_run_v1",
                "استقبال طلبات كاش باك", NotificationManager.IMPORTANCE_MIN);
    }

    /** Channel for new-request alerts. */
    public static NotificationChannel createRingChannel() {
        // IMPORTANCE_HIGH lets new-request alerts make sound and appear as heads-up notifications.
        return new NotificationChannel("cb_ring_v1",
                "طلب كاش باك جديد", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void silenceChannel(NotificationChannel ch) {
        // Passing null for both arguments removes the channel's sound. This only takes effect if
        // it is done before the channel is registered with the notification manager.
        ch.setSound(null, null);
    }

    public static void disableVibration(NotificationChannel ch) {
        ch.enableVibration(false);
    }

    public static void setLockscreenPublic(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder createNotificationBuilder(CbAlertService svc, String channelId) {
        // The channel id must name a channel that has already been created, or the notification is
        // not shown on Android 8 and later.
        return new Notification.Builder(svc, channelId);
    }

    /** One-shot waveform (no repeat). */
    public static VibrationEffect createVibrationEffect(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, -1);
    }

    public static void startForegroundService(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void disableAutofill(EditText et) {
        // Marks the field as not important for autofill, so the system does not offer to fill it.
        et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    public static void disableFocusHighlight(ScrollView sv) {
        sv.setDefaultFocusHighlightEnabled(false);
    }

    /** Registers the receiver as exported: DOWNLOAD_COMPLETE comes from the download provider, another app. */
    public static void registerReceiver(BoxitApp ctx, ActionReceiver recv, IntentFilter filter) {
        ctx.registerReceiver(recv, filter, BoxitApp.RECEIVER_EXPORTED);
    }
}
