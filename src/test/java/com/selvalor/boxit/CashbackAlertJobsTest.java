/*
 * Drives CbAlertService and MainActivity's order dialog end to end against the stub backend. Each
 * test signs in as the restaurant and seeds cash-back orders through the stub. It starts the
 * service from the start the app asked for, then checks notifications, vibration, scheduled
 * handler callbacks, the requests the stub received and the bytes a paired printer got. Services
 * are made only through build(), which records each controller so tearDown can destroy them before
 * the driver stops the backend. Looper time is moved on explicitly to reach the server's poll
 * interval, while waitUntil lets worker threads finish.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import app.device.PrinterHelper;

import boxit.stub.BackendStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: cash-back order alerts (CbAlertService) and the restaurant's decision in the order dialog. */
@RunWith(RobolectricTestRunner.class)
public class CashbackAlertJobsTest {
    /**
     * Path of the cash-back order list; decisions post to CB + "/" + id + "/approve" or "/reject".
     */
    static final String CB = "/api/boxit/restaurant/cb-orders";
    /**
     * Restaurant phone used for sign-in and seeded orders; as a field named R it hides the app's
     * generated R class inside this test class.
     */
    static final String R = BackendStub.RESTAURANT_PHONE;
    AppDriver d;

    /**
     * Every controller build() made, the restarted service's included, so tearDown reaches each
     * one.
     */
    final List<ServiceController<CbAlertService>> services = new ArrayList<>();

    @Before public void setUp() { d = new AppDriver(); }

    @After public void tearDown() {
        for (ServiceController<CbAlertService> c : services) c.destroy(); // CbAlertService.instance is static
        d.stop();
    }

    /**
     * Creates the service with the given intent and delivers one onStartCommand with flags 0 and
     * the given startId, returning the live instance; a null intent is passed for a sticky
     * restart.
     */
    CbAlertService build(Intent intent, int startId) {
        ServiceController<CbAlertService> c = Robolectric.buildService(CbAlertService.class, intent);
        services.add(c);
        return c.create().startCommand(0, startId).get();
    }

    /** Starts CbAlertService as Android does for the start the app asked for. */
    CbAlertService startService() {
        Intent started;
        // Drains the shadow's queue of started services, skipping other services, and fails as
        // soon as the queue runs dry before a CbAlertService start turns up.
        do {
            started = shadowOf(d.app()).getNextStartedService();
            assertNotNull("the app started no CbAlertService", started);
        } while (!CbAlertService.class.getName().equals(started.getComponent().getClassName()));
        CbAlertService s = build(started, 1);
        // Ready only once the service has polled the stub at least once and is not silenced.
        d.waitUntil("first cash-back poll", () -> !d.stub.requests("GET", CB).isEmpty() && !s.silenced);
        return s;
    }

    NotificationManager nm() { return d.app().getSystemService(NotificationManager.class); }

    /**
     * Waits until the activity exposes a showing order dialog, so tests can press its positive,
     * negative or neutral button.
     */
    AlertDialog orderDialog() {
        d.waitUntil("order dialog", () -> d.activity.orderDialog != null && d.activity.orderDialog.isShowing());
        return d.activity.orderDialog;
    }

    static String text(AlertDialog dialog) { return AppDriver.screenText(dialog.getWindow().getDecorView()); }

    /**
     * One waiting wallet-paid order with a single line of quantity 2 and line_minor 150000; the
     * dialog test expects a total of 1,500, the minor amount divided by 100 with a thousands
     * separator and not multiplied by the quantity.
     */
    JSONObject order(String alias) throws Exception {
        return new JSONObject().put("phone", R).put("alias", alias).put("payment", "wallet").put("note", "بلا بصل")
                .put("items", new JSONArray().put(new JSONObject().put("qty", 2).put("name", "شاورما").put("line_minor", 150000)));
    }

    @Test
    public void serviceRingsForANewOrderInTheBackgroundAndPrintsItOnceConfirmed() throws Exception {
        // Permission is kept, so the printer is reachable and an absent slip depends on the
        // order's state rather than on Bluetooth access.
        BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.pair("InnerPrinter", true);
        d.signIn(R);
        CbAlertService s = startService();
        // 7101 is the id of the notification the service runs in the foreground with; 7102 below
        // is the ring.
        assertEquals(7101, shadowOf(s).getLastForegroundNotificationId());
        // Paused and stopped, the activity is in the background, so the new order can only be
        // noticed by the service.
        d.controller.pause().stop();
        String id = d.stub.addCbOrder(order("أبو علي"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the server's poll_after
        d.waitUntil("ring", () -> shadowOf(nm()).getNotification(7102) != null);
        Notification n = shadowOf(nm()).getNotification(7102);
        assertEquals("cb_ring_v1", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("طلب كاش باك "));
        assertTrue(s.handler.hasCallbacks(s.silenceRunnable)); // rings until silenced (no ringtone under Robolectric)
        // Vibration pattern: no delay, then three 600 ms pulses separated by 300 ms pauses.
        assertArrayEquals(new long[] {0, 600, 300, 600, 300, 600}, shadowOf(d.app().getSystemService(Vibrator.class)).getPattern());

        // The restaurant opens the app from the alert: the ring stops and the order waits for a decision.
        assertEquals(0, printer.bytes().length); // waiting orders do not print; confirmed ones do
        // The ring's content intent is replayed into the activity as a tap would; it must carry
        // cb_orders set to true.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("cb_orders", false));
        // restart, newIntent and resume bring the stopped activity forward with the alert's
        // intent; the silence callback being gone afterwards shows that opening the app ends the
        // ring.
        d.controller.restart().newIntent(open).resume();
        d.idle();
        assertFalse(s.handler.hasCallbacks(s.silenceRunnable));
        orderDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("تأكّد الطلب — انبعت للكباتن");
        // With the minutes field left as shown, the approve body is an empty object; the next test
        // sets prep_minutes.
        assertEquals("{}", d.stub.lastRequest("POST", CB + "/" + id + "/approve").json().toString());

        // The next poll finds nothing waiting (the alert goes) and the order confirmed: it prints.
        d.waitUntil("slip on the printer", printer::gotSlip);
        assertNull(shadowOf(nm()).getNotification(7102));
        // The confirmed order's id lands in the printed_cb string set once its slip has printed.
        assertTrue(PrinterHelper.getStringSet(d.app(), "printed_cb").contains(id));
        // Polling stays scheduled after the decision.
        assertTrue(s.handler.hasCallbacks(s.alertRunnable));
    }

    /**
     * The dialog's first visible EditText is taken as the prep-minutes field.
     */
    static EditText minutes(AlertDialog dialog) {
        for (android.view.View v : AppDriver.visible(dialog.getWindow().getDecorView()))
            if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no minutes field");
    }

    @Test
    public void orderDialogShowsTheOrderAndConfirmsItWithPrepMinutes() throws Exception {
        d.signIn(R);
        String id = d.stub.addCbOrder(order("أبو علي"));
        startService();
        AlertDialog dialog = orderDialog();
        String shown = text(dialog);
        // Fragments the dialog must contain, checked one by one so a failure names the missing
        // piece and dumps the whole text.
        for (String part : new String[] {"🛍️ طلب كاش باك ", " — أكّده", "2 × شاورما", "الإجمالي: 1,500 ل.س (مدفوع من المحفظة)",
                "الزبون: أبو علي", "ملاحظات: بلا بصل", "⏳ أكّد خلال "})
            assertTrue(part + " in:\n" + shown, shown.contains(part));

        // 200 is outside 1 to 180: the dialog shows the range error inline and stays open without
        // sending.
        minutes(dialog).setText("200");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(dialog).contains("مدة التجهيز رقم بين 1 و180 دقيقة"));
        assertTrue(dialog.isShowing());
        minutes(dialog).setText("١٥"); // Arabic-Indic digits, as a phone keyboard types them
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("تأكّد الطلب (جاهز خلال 15 دقيقة) — انبعت للكباتن");
        // The accepted entry arrives as the integer 15 in prep_minutes with a 200 reply, after
        // which no order is pending.
        BackendStub.Received approve = d.stub.lastRequest("POST", CB + "/" + id + "/approve");
        assertEquals(15, approve.json().getInt("prep_minutes"));
        assertEquals(200, approve.status());
        assertTrue(d.app().pendingRequests.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void laterHidesAnOrderUntilResumeRejectAsksFirstAndALateDecisionShowsTheServerError() throws Exception {
        BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.pair("InnerPrinter", true);
        d.signIn(R);
        // Two orders in creation order; the dialog opens on the first.
        String first = d.stub.addCbOrder(order("أبو علي"));
        String second = d.stub.addCbOrder(order("أم سمير"));
        CbAlertService s = startService();
        AlertDialog dialog = orderDialog();
        assertTrue(text(dialog).contains("أبو علي"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "later"
        d.idle();
        // After postponing, the dialog is expected to move on to the second order.
        d.waitUntil("the other order", () -> d.activity.orderDialog != null && d.activity.orderDialog.isShowing()
                && text(d.activity.orderDialog).contains("أم سمير"));

        // Reject opens a confirmation dialog first; nothing is posted until its positive button is
        // pressed.
        d.activity.orderDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.screenText(confirm.getWindow().getDecorView()).contains("رفض الطلب؟"));
        assertTrue(d.stub.requests("POST", CB + "/" + second + "/reject").isEmpty());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("انرفض الطلب");
        assertEquals("{}", d.stub.lastRequest("POST", CB + "/" + second + "/reject").json().toString());
        // One order stays pending: the postponed one, hidden but not decided.
        d.waitUntil("list without the rejected order", () -> d.app().pendingRequests.size() == 1);
        assertTrue(d.activity.orderDialog == null || !d.activity.orderDialog.isShowing());

        // Tapping the ring's notification with the app in front: the ring stops, the put-off order is back.
        assertTrue(s.handler.hasCallbacks(s.silenceRunnable));
        // Replays the ring notification's saved intent while the activity is already in front,
        // through pause, newIntent and resume.
        d.controller.pause().newIntent(shadowOf(shadowOf(nm()).getNotification(7102).contentIntent).getSavedIntent()).resume();
        assertFalse(s.handler.hasCallbacks(s.silenceRunnable));
        dialog = orderDialog();
        assertTrue(text(dialog).contains("أبو علي"));
        d.stub.advanceClock(400); // past the deadline: the server refuses the decision
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("انتهت مهلة التأكيد");
        // The late approve gets 409; the app sets isError and clears decisionInFlight.
        assertEquals(409, d.stub.lastRequest("POST", CB + "/" + first + "/approve").status());
        assertTrue(d.app().isError);
        assertFalse(d.app().decisionInFlight);
        assertEquals(0, printer.bytes().length); // neither the rejected nor the expired order prints
    }

    @Test
    public void notificationPermissionIsAskedOnceWhenCashBackIsOn() {
        d.signIn(R);
        PrintingJobsTest.answerPermissions(d, false); // the location asked for on the way in
        startService();
        // Matched on request code 45 so an earlier permission request cannot end the wait.
        d.waitUntil("permission request", () -> shadowOf(d.activity).getLastRequestedPermission() != null
                && shadowOf(d.activity).getLastRequestedPermission().requestCode == 45);
        // The requested permission is POST_NOTIFICATIONS; it is denied, then the activity is
        // destroyed and launched afresh.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
        PrintingJobsTest.answerPermissions(d, false);
        d.controller.pause().stop().destroy();
        d.launch(); // a new screen, still denied: not asked again
        // The new activity reaches cash-back active, the state in which it would ask; no request
        // is recorded, so the earlier denial holds across screens.
        d.waitUntil("cash-back state", () -> d.app().alertActive);
        d.idle();
        assertNull(shadowOf(d.activity).getLastRequestedPermission());
    }

    @Test
    public void serviceStopsWhenCashBackIsOffOrSignedOutAndTheSilenceActionOnlySilences() throws Exception {
        // Cash-back is disabled on the account before sign-in, so the first state the service sees
        // has it off.
        d.stub.seedAccount(new JSONObject().put("phone", R).put("cb_enabled", false));
        d.signIn(R);
        CbAlertService s = startService();
        // With cash-back off the service stops itself, alertActive is false and no poll is
        // scheduled.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(d.app().alertActive);
        assertFalse(s.handler.hasCallbacks(s.alertRunnable));

        Intent silence = new Intent(d.app(), CbAlertService.class).setAction("com.selvalor.boxit.CB_SILENCE");
        // A silence action sent to the stopped service still returns START_STICKY and schedules
        // nothing: it only silences.
        assertEquals(android.app.Service.START_STICKY, s.onStartCommand(silence, 0, 2));
        assertFalse(s.handler.hasCallbacks(s.alertRunnable));

        // Signed out, then restarted with a null intent, as Android restarts a sticky service.
        d.app().clearSession("");
        int polls = d.stub.requests("GET", CB).size();
        CbAlertService restarted = build(null, 3);
        d.idle();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertFalse(restarted.silenced);
        // The restarted service stops itself without polling: the count of GETs on CB is
        // unchanged.
        assertEquals(polls, d.stub.requests("GET", CB).size());
    }
}
