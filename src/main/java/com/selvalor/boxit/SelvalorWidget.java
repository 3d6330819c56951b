/*
 * Drives the home-screen widget that shows the current WidgetStatus and keeps it refreshed through
 * one JobScheduler job, id 1247215617, run by WidgetRefreshJob. refresh pushes new RemoteViews
 * only when the state summary or the activity flag changed, then calls scheduleNextRefresh. That
 * method schedules the job with a backoff based on the widget_failures preference, or cancels it.
 * recordPulse updates the failure count and the widget_pulse_at time, then reschedules. Scheduling
 * is skipped while app.liveUpdates is non-null.
 */
package com.selvalor.boxit;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import app.util.ColorTheme;
import app.util.WidgetStatus;
import app.util.OrdinalUtils;
import app.ui.Styles;

public final class SelvalorWidget extends AppWidgetProvider {

    /**
     * Holds the "summary|active" key of the last pushed view; emptying it makes the next refresh
     * redraw.
     */
    public static String lastState = "";

    @Override
    public void onEnabled(Context context) {
        lastState = "";
    }

    @Override
    public void onDisabled(Context context) {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Removing the last widget cancels the shared refresh job.
        if (scheduler != null) scheduler.cancel(1247215617);
        lastState = "";
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        final BoxitApp app = (BoxitApp) context.getApplicationContext();
        // A forced refresh redraws every time, even when the state is unchanged.
        refresh(app, true);
        final SharedPreferences p = app.getSharedPreferences("boxit", Context.MODE_PRIVATE);
        if (app.backgroundWatch != null) return;
        final WidgetStatus d = app.widgetStatus();
        final boolean hasWidget = ids != null && ids.length > 0;
        final boolean active = app.toggle.enabled;
        final long now = System.currentTimeMillis();
        // Pulse times are stored as millisecond strings; an empty or unparseable value counts as
        // no pulse.
        final String pulseAt = p.getString("widget_pulse_at", "");
        long lastPulse = 0;
        try {
            if (pulseAt != null && !pulseAt.isEmpty()) lastPulse = Long.parseLong(pulseAt);
        } catch (final NumberFormatException ignored) { }
        // An immediate job runs only when a widget exists, the app is inactive and the state is
        // not 1 or 2. The last pulse must also be absent, in the future, or at least ten minutes
        // old.
        if (hasWidget && !active && d.stateCode != 1 && d.stateCode != 2
                && (lastPulse <= 0 || now < lastPulse || now - lastPulse >= 600_000L)) scheduleRefresh(app, 0L);
    }

    /**
     * Every call uses the same job id, so the new job takes the place of a pending one. A delay of
     * 0 sets no minimum latency.
     */
    public static void scheduleRefresh(final Context context, final long delayMillis) {
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        final JobInfo.Builder builder = new JobInfo.Builder(
                1247215617,
                new ComponentName(context, WidgetRefreshJob.class));
        if (delayMillis > 0L) builder.setMinimumLatency(delayMillis);
        // The deadline is the delay plus 60 s; for example, a 120000 ms delay runs between 2 and 3
        // minutes. Scheduling errors are ignored.
        builder.setOverrideDeadline(delayMillis + 60_000L);
        try { scheduler.schedule(builder.build()); }
        catch (final RuntimeException ignored) { }
    }

    public static void recordPulse(final BoxitApp app, final boolean hasWidget) {
        final SharedPreferences p = app.getSharedPreferences("boxit", Context.MODE_PRIVATE);
        // A pulse with a widget resets failures to 0. Without one, the count rises by one and
        // stops at 100.
        final int failures = hasWidget ? 0 : (int) Math.min(100L, widgetFailures(p) + 1L);
        // commit() writes synchronously, so scheduleNextRefresh below reads the updated count.
        p.edit().putString("widget_failures", String.valueOf(failures)).commit();
        p.edit().putString("widget_pulse_at", String.valueOf(System.currentTimeMillis())).commit();
        try {
            final AppWidgetManager manager = AppWidgetManager.getInstance(app);
            final int count = manager == null ? 0 : manager.getAppWidgetIds(
                    new ComponentName(app, SelvalorWidget.class)).length;
            scheduleNextRefresh(app, app.widgetStatus(), count > 0, app.toggle.enabled);
        } catch (final RuntimeException ignored) { }
    }

    public static void refresh(BoxitApp app, boolean force) {
        try {
            final WidgetStatus d = app.widgetStatus();
            final boolean active = app.toggle.enabled;
            // The change key combines the state summary with the activity flag.
            final String state = d.toLogString() + "|" + active;
            if (!force && state.equals(lastState)) return;
            lastState = state;
            final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
            // A missing manager gives an empty id array, so no update is sent.
            final int[] ids = mgr == null ? new int[0] : mgr.getAppWidgetIds(new ComponentName(app, SelvalorWidget.class));
            if (ids.length > 0) mgr.updateAppWidget(ids, buildViews(app, d));
            if (app.backgroundWatch == null) scheduleNextRefresh(app, d, ids.length > 0, active);
        } catch (final RuntimeException ignored) { }
    }

    /**
     * Missing, empty or unparseable values all count as 0 failures.
     */
    private static long widgetFailures(final SharedPreferences p) {
        try {
            final String value = p.getString("widget_failures", "");
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (final NumberFormatException ignored) { return 0; }
    }

    public static void scheduleNextRefresh(final BoxitApp app, final WidgetStatus d,
            final boolean hasWidget, final boolean active) {
        final int failures = (int) widgetFailures(app.getSharedPreferences("boxit", Context.MODE_PRIVATE));
        final int code = d.stateCode;
        // Only state codes 3 to 6 keep the job polling.
        final boolean polling = code == 5 || code == 6 || code == 3 || code == 4;
        // Backoff is 60 s shifted by min(failures, 4), capped at 15 minutes: 0 → 60 s, 1 → 120 s,
        // 3 → 480 s, 4 or more → 960 s, capped to 900 s. -1 means cancel.
        final long delay = !hasWidget || active || !polling ? -1L
                : Math.min(900_000L, 60_000L << Math.max(0, Math.min(4, failures)));
        if (delay < 0L) {
            final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
            if (scheduler != null) scheduler.cancel(1247215617);
            return;
        }
        scheduleRefresh(app, delay);
    }

    public static RemoteViews buildViews(BoxitApp app, WidgetStatus d) {
        final RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.widget_selvalor);
        final ColorTheme t = Styles.style;

        final int fg, bar;
        // The cases test the value returned by OrdinalUtils.toZeroBased, while the checks below
        // test the raw stateCode.
        switch (OrdinalUtils.toZeroBased(d.stateCode)) {
            case 0: case 1: fg = t.buttonColor; bar = R.drawable.widget_bg_soft; break;
            case 3: case 4: fg = t.neutralColors[1]; bar = R.drawable.widget_bg_yellow; break;
            case 5: fg = t.neutralColors[2]; bar = R.drawable.widget_bg_blue; break;
            case 6: case 7: fg = t.buttonColor; bar = R.drawable.widget_bg_soft; break;
            default: fg = t.lightOverlay; bar = R.drawable.widget_bg_orange; break;
        }

        rv.setInt(R.id.widget_bar, "setBackgroundResource", bar);
        rv.setTextViewText(R.id.widget_title, d.title);
        rv.setTextColor(R.id.widget_title, fg);
        rv.setTextViewText(R.id.widget_sub, d.note);
        rv.setTextColor(R.id.widget_sub, fg);
        rv.setViewVisibility(R.id.widget_sub, d.note.isEmpty() ? View.GONE : View.VISIBLE);
        // The arrow shows only for raw state 9, and the cancel button only for urgent states.
        rv.setViewVisibility(R.id.widget_arrow, d.stateCode == 9 ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.widget_cancel, d.urgent ? View.VISIBLE : View.GONE);
        rv.setContentDescription(R.id.widget_bar, d.note.isEmpty() ? d.title : d.title + " — " + d.note);

        Intent tap;
        int requestCode;
        // States 1 and 2 open the launcher activity. Other states open WidgetActivity with the
        // ORDER action. Request codes 3, 1 and 2 keep the three PendingIntents distinct.
        if (d.stateCode == 1 || d.stateCode == 2) {
            tap = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            requestCode = 3;
        } else {
            tap = new Intent(app, WidgetActivity.class).setAction("com.selvalor.boxit.widget.ORDER")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            requestCode = 1;
        }
        rv.setOnClickPendingIntent(R.id.widget_bar,
                PendingIntent.getActivity(app, requestCode, tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The cancel click is bound only when urgent, matching the button's visibility.
        if (d.urgent) {
            final Intent cancel = new Intent(app, WidgetActivity.class).setAction("com.selvalor.boxit.widget.CANCEL")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rv.setOnClickPendingIntent(R.id.widget_cancel,
                    PendingIntent.getActivity(app, 2, cancel,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return rv;
    }
}
