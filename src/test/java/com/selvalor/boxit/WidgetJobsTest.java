package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import boxit.stub.BackendStub;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.ui.SwipeButton;

/** Issue 16: the home-screen widget, its refresh job and the widget panel, driven as the launcher and JobScheduler do. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    static final int JOB = 1247215617, WIDGET = 41;
    static final String ORDER = "com.selvalor.boxit.widget.ORDER", CANCEL = "com.selvalor.boxit.widget.CANCEL";
    AppDriver d;
    BoxitApp app;

    @Before public void setUp() { d = new AppDriver(); app = d.app(); }
    @After public void tearDown() { d.stop(); }

    // ------------------------------------------------------------------ helpers

    /** Places the widget the way the launcher does: bind an id, then ENABLED and UPDATE broadcasts. */
    void addWidget() {
        ComponentName provider = new ComponentName(app, SelvalorWidget.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
        d.idle();
    }

    /** The widget as the launcher last drew it from the applied RemoteViews. */
    View widget(int id) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET).findViewById(id); }

    String widgetText(int id) { return ((TextView) widget(id)).getText().toString(); }

    int widgetBackground() { return shadowOf(widget(R.id.widget_bar).getBackground()).getCreatedFromResId(); }

    /** Taps a widget control and returns the intent the PendingIntent started. */
    Intent tapWidget(int id) {
        assertTrue(widget(id).performClick());
        d.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", started);
        return started;
    }

    /** Signs in as the seeded restaurant from the first screen, then leaves the app for the home screen. */
    void signInAndLeave() {
        d.signIn(BackendStub.RESTAURANT_PHONE);
        d.waitForText(app.getString(R.string.swipe_order));
        leave();
    }

    /** The user leaves the app for the home screen. */
    void leave() {
        d.controller.pause().stop().destroy();
        d.controller = null;
    }

    /** Swipes the whole track in the order direction (right to left). */
    static void swipe(SwipeButton s) {
        long t = SystemClock.uptimeMillis();
        float y = s.getHeight() / 2f, from = s.getWidth() - 4, to = 4;
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, to, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Opens the panel with the intent the widget started and waits for the swipe prompt. */
    ActivityController<WidgetActivity> openPanel(Intent fromWidget) {
        ActivityController<WidgetActivity> c = Robolectric.buildActivity(WidgetActivity.class, fromWidget).setup();
        waitForPanel(c.get(), app.getString(R.string.swipe_order));
        return c;
    }

    /** Orders a courier from the widget's panel and closes it; returns the stand-in's order id. */
    String orderFromWidget() {
        ActivityController<WidgetActivity> c = openPanel(tapWidget(R.id.widget_bar));
        WidgetActivity w = c.get();
        swipe(w.orderView);
        waitForPanel(w, "\u062a\u0645 \u0637\u0644\u0628 \u0627\u0644\u0643\u0627\u0628\u062a\u0646");
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue("closes itself", w.isFinishing());
        c.pause().stop().destroy();
        return d.stub.lastOrderId(BackendStub.RESTAURANT_PHONE);
    }

    /** Runs the refresh job as JobScheduler does when its pending job is due. */
    WidgetRefreshJob runJob() {
        assertNotNull("a refresh job is pending", pendingJob());
        // The job is due a minute later: a sync the app started before then has had its reply.
        d.waitUntil("no sync in flight", () -> !app.isSyncPending());
        WidgetRefreshJob job = Robolectric.buildService(WidgetRefreshJob.class).create().get();
        assertTrue("waits for the sync", job.onStartJob(params()));
        return job;
    }

    String panelText(WidgetActivity w) { return AppDriver.screenText(w.getWindow().getDecorView()).replace("\n", " / "); }

    void waitForPanel(WidgetActivity w, String text) {
        d.waitUntil("panel \"" + text + "\"", () -> panelText(w).contains(text));
    }

    String pref(String key) { return app.getSharedPreferences("boxit", Context.MODE_PRIVATE).getString(key, ""); }

    JobInfo pendingJob() { return app.getSystemService(JobScheduler.class).getPendingJob(JOB); }

    static JobParameters params() {
        return new JobParameters(null, null, JOB, null, null, null, 0, false, false, false, null, null, null);
    }

    // ------------------------------------------------------------------ the jobs

    /** Job 1: the widget shows the sign-in prompt, then the restaurant's courier state; taps open the right screens. */
    @Test
    public void widgetShowsTheCourierStateAndOpensTheApp() {
        addWidget();
        assertEquals("\u0633\u062c\u0651\u0644 \u062f\u062e\u0648\u0644 \u0628\u0627\u0644\u062a\u0637\u0628\u064a\u0642", widgetText(R.id.widget_title));
        assertEquals("\u0646\u062c\u0645\u0629", widgetText(R.id.widget_sub));
        assertEquals(View.GONE, widget(R.id.widget_arrow).getVisibility());
        assertEquals(View.GONE, widget(R.id.widget_cancel).getVisibility());
        assertEquals(R.drawable.widget_bg_soft, widgetBackground());
        Intent open = tapWidget(R.id.widget_bar);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNull("signed out: no refresh job", pendingJob());

        signInAndLeave();
        assertEquals("\u0627\u0633\u062d\u0628 \u0644\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646", widgetText(R.id.widget_title));
        assertEquals(View.VISIBLE, widget(R.id.widget_arrow).getVisibility());
        assertEquals(View.GONE, widget(R.id.widget_sub).getVisibility());
        assertEquals(R.drawable.widget_bg_orange, widgetBackground());
        Intent panel = tapWidget(R.id.widget_bar);
        assertEquals(WidgetActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(ORDER, panel.getAction());
    }

    /** Job 3: from the widget, the restaurant orders a courier by swiping, then cancels it from the widget's cancel button. */
    @Test
    public void panelOrdersACourierBySwipingAndCancelsIt() {
        signInAndLeave();
        addWidget();
        String id = orderFromWidget();
        BackendStub.Received sent = d.stub.lastRequest("POST", "/api/boxit/orders");
        assertTrue(sent.header("Idempotency-Key").matches("[0-9a-f-]{36}"));
        assertEquals("pool", d.stub.order(id).optString("status"));
        assertEquals(1, app.requestCount);

        // The widget now shows the waiting order with its cancel button.
        assertEquals("\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0643\u0627\u0628\u062a\u0646\u2026", widgetText(R.id.widget_title));
        assertEquals(View.VISIBLE, widget(R.id.widget_cancel).getVisibility());
        assertEquals(R.drawable.widget_bg_yellow, widgetBackground());
        Intent cancel = tapWidget(R.id.widget_cancel);
        assertEquals(CANCEL, cancel.getAction());
        ActivityController<WidgetActivity> c = Robolectric.buildActivity(WidgetActivity.class, cancel).setup();
        WidgetActivity w = c.get();
        waitForPanel(w, "\u0645\u062a\u0623\u0643\u062f \u0628\u062f\u0643 \u062a\u0644\u063a\u064a");
        AppDriver.find(w.getWindow().getDecorView(), "\u0646\u0639\u0645\u060c \u0623\u0644\u063a\u0650").performClick();
        waitForPanel(w, "\u0623\u064f\u0644\u063a\u064a \u0627\u0644\u0637\u0644\u0628");
        assertEquals("cancelled", d.stub.order(id).optString("status"));
        assertNotNull(d.stub.lastRequest("POST", "/api/boxit/orders/" + id + "/cancel"));
        assertEquals(1, app.cancelCount);
        c.pause().stop().destroy();
        d.waitUntil("widget idle", () -> "\u0627\u0633\u062d\u0628 \u0644\u0637\u0644\u0628 \u0643\u0627\u0628\u062a\u0646".equals(widgetText(R.id.widget_title)));
    }

    /** Job 2: with the app closed, JobScheduler's runs of the refresh job keep the widget current from the state poll. */
    @Test
    public void refreshJobKeepsTheWidgetCurrentWhileTheAppIsClosed() {
        signInAndLeave();
        addWidget();
        // The launcher's update with no pulse yet asks for an immediate run; an idle state then stops polling.
        assertEquals(0, pendingJob().getMinLatencyMillis());
        d.waitUntil("no sync in flight", () -> !app.isSyncPending());
        int polls = d.stub.requests("GET", "/api/boxit/state").size();
        WidgetRefreshJob job = runJob();
        d.waitUntil("job finished", () -> shadowOf(job).getIsJobFinished());
        assertEquals(polls + 1, d.stub.requests("GET", "/api/boxit/state").size());
        assertEquals("0", pref("widget_failures"));
        assertNull(pendingJob());

        String id = orderFromWidget();
        assertEquals(60_000, pendingJob().getMinLatencyMillis());
        assertEquals(120_000, pendingJob().getMaxExecutionDelayMillis());
        // The panel's last poll may still be on its way: answered after the assignment, it would
        // show the captain before the job's own sync does.
        d.waitUntil("no sync in flight", () -> !app.isSyncPending());
        d.stub.assignOrder(id, "\u0633\u0627\u0645\u0631");
        WidgetRefreshJob next = runJob();
        next.onStopJob(params());   // an earlier run's stop leaves this run's sync reply routed to it
        d.waitUntil("captain on the widget", () -> "\u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0628\u0627\u0644\u0637\u0631\u064a\u0642".equals(widgetText(R.id.widget_title)));
        assertTrue(shadowOf(next).getIsJobFinished());
        assertEquals(R.drawable.widget_bg_blue, widgetBackground());
        assertEquals(60_000, pendingJob().getMinLatencyMillis());
        // The answered job's timeout was removed, so two more minutes record no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("0", pref("widget_failures"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Offline runs end at the two-minute timeout (or a stop) and back off; a request left unsent is sent once back online. */
    @Test
    public void refreshJobBacksOffWhileOfflineAndSendsTheLeftRequest() {
        WidgetRefreshJob out = Robolectric.buildService(WidgetRefreshJob.class).create().get();
        assertFalse("signed out: finished at once", out.onStartJob(params()));
        assertEquals("0", pref("widget_failures"));
        assertTrue(Long.parseLong(pref("widget_pulse_at")) > 0);
        assertNull(pendingJob());

        signInAndLeave();
        addWidget();
        ActivityController<WidgetActivity> c = openPanel(tapWidget(R.id.widget_bar));
        System.setProperty("boxit.backend", "https://127.0.0.1:1");   // the network drops
        swipe(c.get().orderView);
        d.waitUntil("send failed", () -> !app.dispatch.pendingReply && app.dispatch.hasPendingItems());
        c.pause().stop().destroy();
        assertEquals("\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628\u2026", widgetText(R.id.widget_title));

        long[] latency = {120, 240, 480, 900, 900};
        for (int i = 0; i < latency.length; i++) {
            WidgetRefreshJob job = runJob();
            d.waitUntil("send failed", () -> !app.dispatch.pendingReply);
            if (i < 4) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
            else job.onStopJob(job.jobParams);
            assertEquals(String.valueOf(i + 1), pref("widget_failures"));
            assertEquals(latency[i] * 1000, pendingJob().getMinLatencyMillis());
        }

        System.setProperty("boxit.backend", d.stub.origin());
        WidgetRefreshJob job = runJob();
        d.waitUntil("order on the widget", () -> "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0643\u0627\u0628\u062a\u0646\u2026".equals(widgetText(R.id.widget_title)));
        d.waitUntil("job finished", () -> shadowOf(job).getIsJobFinished());
        assertEquals(1, d.stub.requests("POST", "/api/boxit/orders").size());
        assertEquals("pool", d.stub.order(d.stub.lastOrderId(BackendStub.RESTAURANT_PHONE)).optString("status"));
        assertEquals("0", pref("widget_failures"));
        assertEquals(60_000, pendingJob().getMinLatencyMillis());
    }

    /** The panel keeps the main screen's gates: signed out, approval pending, and prep minutes required before the swipe. */
    @Test
    public void panelKeepsTheMainScreensRules() throws Exception {
        ActivityController<WidgetActivity> c = Robolectric.buildActivity(WidgetActivity.class,
                new Intent(app, WidgetActivity.class).setAction(CANCEL)).setup();
        View panel = c.get().getWindow().getDecorView();
        assertTrue(panelText(c.get()).contains("\u0633\u062c\u0651\u0644 \u062f\u062e\u0648\u0644 \u0628\u0627\u0644\u062a\u0637\u0628\u064a\u0642"));
        AppDriver.find(panel, "\u0627\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        d.stub.seedAccount(new JSONObject().put("phone", BackendStub.RESTAURANT_PHONE).put("approval", "pending"));
        d.stub.setSetting("stage_mode", "selvalor4");
        d.signIn(BackendStub.RESTAURANT_PHONE);
        leave();
        addWidget();
        assertEquals("\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629", widgetText(R.id.widget_title));
        assertEquals(R.drawable.widget_bg_soft, widgetBackground());
        c = Robolectric.buildActivity(WidgetActivity.class, tapWidget(R.id.widget_bar)).setup();
        waitForPanel(c.get(), "\u062d\u0633\u0627\u0628\u0643 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
        assertEquals(View.GONE, c.get().orderView.getVisibility());
        c.pause().stop().destroy();

        d.stub.approveRestaurant(BackendStub.RESTAURANT_PHONE);
        c = Robolectric.buildActivity(WidgetActivity.class, tapWidget(R.id.widget_bar)).setup();
        WidgetActivity w = c.get();
        waitForPanel(w, "\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0628\u0627\u0644\u062f\u0642\u0627\u0626\u0642 (\u0661\u2013180) \u062b\u0645 \u0627\u0633\u062d\u0628");
        swipe(w.orderView);
        d.idle();
        assertTrue("no swipe without prep minutes", d.stub.requests("POST", "/api/boxit/orders").isEmpty());
        w.durationInput.setText("20");
        d.idle();
        swipe(w.orderView);
        waitForPanel(w, "\u062a\u0645 \u0637\u0644\u0628 \u0627\u0644\u0643\u0627\u0628\u062a\u0646");
        assertEquals(20, d.stub.lastRequest("POST", "/api/boxit/orders").json().optInt("prep_minutes"));
        c.pause().stop().destroy();
    }
}
