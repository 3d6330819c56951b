/*
 * Robolectric tests that drive the courier-jobs side of the app through AppDriver against
 * BackendStub, then check both the screen and the requests the stub recorded. Each test starts
 * from a fresh driver whose stub answers with a 3 s poll interval. Helpers sign in, swipe an
 * order, press dialog buttons and feed GPS fixes. Status texts are collected from the moment of
 * sign-in, so a test can wait for a message that has already gone. advanceUntil moves the main
 * looper's clock in small steps, which lets the timing tests measure poll back-off in simulated
 * milliseconds.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.device.PrinterHelper;
import app.ui.Styles;
import app.ui.SwipeButton;

import boxit.stub.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Restaurant courier jobs (issue 7): request, cancel, prep time, tracking, pending, store location, profile. */
@RunWith(RobolectricTestRunner.class)
public class CourierJobsTest {
    /**
     * The restaurant account every test signs in with; the stub keys its orders and sessions by
     * this phone.
     */
    static final String R_PHONE = BackendStub.RESTAURANT_PHONE;
    /**
     * The base path for new orders; the tests append "/{id}/cancel" and "/{id}/prep" to it when
     * counting the follow-up requests.
     */
    static final String ORDERS = "/api/boxit/orders";
    static final String ON_WAY = "\u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0633\u0627\u0645\u0631 \u0628\u0637\u0631\u064a\u0642\u0647 \u0625\u0644\u064a\u0643";
    static final String NO_ORDERS = "\u0644\u0627 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0622\u0646";
    static final String CARD = "\u0643\u0645\u0651\u0644 \u0628\u064a\u0627\u0646\u0627\u062a \u0645\u0637\u0639\u0645\u0643";
    static final String PREP = "\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632";
    static final String SAMER = "\u0633\u0627\u0645\u0631";
    static final String CANCEL = "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0637\u0644\u0628";
    static final String FIRST = "\u0623\u0648\u0644";
    /**
     * A fresh driver for each test, built in setUp and stopped in tearDown.
     */
    AppDriver d;

    /**
     * Every test starts with poll_after at 3, the base interval that the back-off test doubles; a
     * test can raise it before signing in.
     */
    @Before public void setUp() { d = new AppDriver(); d.stub.setSetting("poll_after", 3); }
    @After public void tearDown() { d.stop(); }

    /** Every text the status line showed since it was watched, a short-lived one included. */
    List<String> shown = new ArrayList<>();

    /**
     * Leaves the app on the main screen with its first state applied, then starts recording status
     * texts.
     */
    void signIn() {
        d.signIn(R_PHONE);
        d.waitForText(d.activity.getString(R.string.swipe_order));
        // The swipe text can appear before the first state reply is handled, so this waits until
        // dispatch is waiting and has no reply pending.
        d.waitUntil("first state", () -> d.app().dispatch.waiting && !d.app().dispatch.pendingReply);
        // This replaces the empty list, so waitShown can only succeed after signIn has run or
        // after a test sets shown itself.
        shown = AppDriver.shown(d.activity.statusView);
    }

    /**
     * Searches every text the status line has shown rather than the current one, so a message that
     * was already replaced still counts; a match can be any part of a shown text.
     */
    void waitShown(String text) { d.waitUntil("status " + text, () -> shown.stream().anyMatch(t -> t.contains(text))); }

    /** Drags the thumb of the order bar leftwards across the bar, as a finger does. */
    void swipe() {
        SwipeButton s = d.activity.findViewById(R.id.swipe);
        // The thumb starts 40 px from the right edge and ends 10 px from the left; a 400 px wide
        // bar gives right = 360.
        float y = s.getHeight() / 2f, right = s.getWidth() - 40, left = 10;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        // Five moves, 40 ms apart, each cover a further fifth of the distance: with right = 360
        // and left = 10 they reach x = 290, 220, 150, 80 and finally 10.
        for (int i = 1; i <= 5; i++)
            s.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, right - (right - left) * i / 5, y, 0));
        // Lifting the finger at t + 400 ends the drag; the idle that follows runs whatever work
        // the release posted.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, left, y, 0));
        d.idle();
    }

    /**
     * The idle lets any work the text change posts run before the test reads the screen.
     */
    void typeInto(EditText e, String text) { e.setText(text); d.idle(); }

    /** Presses a button of the dialog on top. */
    void press(int which) {
        // Always the most recent dialog, so the caller must open the intended one just before
        // this.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        d.idle();
    }

    String dialogText() {
        // Reads the text of every view in the latest dialog's window, in the format
        // AppDriver.screenText gives.
        return AppDriver.screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /** Swipes an order with the given note and waits for its card. */
    String order(String note) {
        // The note also identifies the card to wait for on the next lines.
        typeInto(d.activity.orderNoteInput, note);
        swipe();
        d.waitForText("\u0645\u0644\u0627\u062d\u0638\u0629: " + note);
        // Waiting for an empty app message and no pending reply makes sure the order's reply has
        // been fully handled before the caller goes on.
        d.waitUntil("state after the order", () -> d.app().message.isEmpty() && !d.app().dispatch.pendingReply);
        // Returns the id that BackendStub gave the newest order for the phone, so callers can
        // assign, cancel or inspect it.
        return d.stub.lastOrderId(R_PHONE);
    }

    @Test
    public void requestsACourierBySwipingAndFollowsItsStages() throws Exception {
        // A minimum of 500 makes the fare field visible; the maximum keeps 1500 within range.
        d.stub.setSetting("order_fare_min", 500);
        d.stub.setSetting("order_fare_max", 50000);
        signIn();
        // The fare typed here reaches the request body as the integer 1500, which is checked
        // below.
        typeInto(d.activity.fareInput, "\u0661\u066c\u0665\u0660\u0660");
        String id = order("\u0628\u0627\u0628 \u062e\u0644\u0641\u064a");
        d.find("\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628: 1500 \u0644.\u0633");
        d.find("\u062c\u0627\u0631\u064d \u0625\u0628\u0644\u0627\u063a \u0627\u0644\u0643\u0628\u0627\u062a\u0646");
        // Exactly one create request, even though the card and the stub have already been
        // inspected.
        assertEquals(1, d.stub.requests("POST", ORDERS).size());
        BackendStub.Received sent = d.stub.lastRequest("POST", ORDERS);
        JSONObject body = sent.json();
        assertEquals(1500, body.getInt("order_fare"));
        assertEquals("\u0628\u0627\u0628 \u062e\u0644\u0641\u064a", body.getString("note"));
        // 36 characters of lowercase hex and hyphens, the length of a UUID in its text form.
        assertTrue(sent.header("Idempotency-Key").matches("[0-9a-f-]{36}"));
        // The stub stores the key it received with the order, so this ties the header to the order
        // that was created.
        assertEquals(sent.header("Idempotency-Key"), d.stub.order(id).getString("idempotency_key"));
        // Assigning and then delivering in the stub drives the card through the ON_WAY state back
        // to NO_ORDERS by polling alone.
        d.stub.assignOrder(id, SAMER);
        d.waitForText(ON_WAY);
        d.stub.deliverOrder(id);
        d.waitForText(NO_ORDERS);
        // Following the order to delivery sends no further create request.
        assertEquals(1, d.stub.requests("POST", ORDERS).size());
    }

    @Test
    public void cancelsACourierRequestFromItsCard() throws Exception {
        signIn();
        String id = order(FIRST);
        // Cancelling asks for confirmation first; nothing is sent until the positive button is
        // pressed.
        d.click(CANCEL);
        assertTrue(dialogText().contains("\u0645\u062a\u0623\u0643\u062f \u0628\u062f\u0643 \u062a\u0644\u063a\u064a \u0637\u0644\u0628 \u0631\u0642\u0645"));
        press(DialogInterface.BUTTON_POSITIVE);
        d.waitForText(NO_ORDERS);
        assertEquals("cancelled", d.stub.order(id).getString("status"));
        // One confirmation produces exactly one cancel request.
        assertEquals(1, d.stub.requests("POST", ORDERS + "/" + id + "/cancel").size());
    }

    @Test
    public void cancelRefusedByTheServerShowsItsMessageAndLetsGo() throws Exception {
        signIn();
        String id = order(FIRST);
        d.stub.assignOrder(id, SAMER);   // the captain takes it before the app hears of it
        d.click(CANCEL);
        press(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal message is found among the shown texts, even if it was only shown
        // briefly.
        waitShown("\u0627\u0644\u0643\u0627\u0628\u062a\u0646 \u0627\u0633\u062a\u0644\u0645 \u0627\u0644\u0637\u0644\u0628");
        // The refused cancel is dropped: the card follows the order and the bar works again.
        d.waitForText(ON_WAY);
        // A refused cancel is not retried, and nothing remains queued in dispatch.
        assertEquals(1, d.stub.requests("POST", ORDERS + "/" + id + "/cancel").size());
        assertFalse(d.app().dispatch.hasPendingItems());
    }
    @Test
    public void refusesOrdersTheRulesDoNotAllowAndKeepsTheBarIdle() throws Exception {
        d.stub.setSetting("order_fare_max", 50000);
        signIn();
        // Only a minimum fare turns the (optional) fare field on.
        assertEquals(View.GONE, d.activity.fareInput.getVisibility());
        // Changing a setting in the stub reaches the app through polling, which is why the next
        // line waits.
        d.stub.setSetting("order_fare_min", 500);
        d.waitUntil("fare field", () -> d.activity.fareInput.getVisibility() == View.VISIBLE);
        // 100 is below the 500 minimum, so the field shows the minimum-fare error.
        typeInto(d.activity.fareInput, "100");
        d.find("\u0623\u062c\u0631\u0629 \u0627\u0644\u0637\u0644\u0628 \u0645\u0627 \u0628\u062a\u0646\u0642\u0628\u0644 \u0623\u0642\u0644 \u0645\u0646 500");
        // This swipe and the one after typing 90 must both stay local; the count of zero below
        // proves it.
        swipe();
        typeInto(d.activity.fareInput, "");
        // With stage_mode set and a 60 minute cap, the prep field is required and 90 is over the
        // limit.
        d.stub.setSetting("stage_mode", "selvalor4");
        d.stub.setSetting("prep_minutes_max", 60);
        d.waitForText("\u0627\u0643\u062a\u0628 \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u0628\u0627\u0644\u062f\u0642\u0627\u0626\u0642 \u062b\u0645 \u0627\u0633\u062d\u0628");
        typeInto(d.activity.prepTimeInput, "90");
        swipe();
        // Neither invalid swipe reached the server.
        assertEquals(0, d.stub.requests("POST", ORDERS).size());
        // Within the limits (the fare left blank) the order goes out with its prep minutes.
        typeInto(d.activity.prepTimeInput, "\u0662\u0660");
        order("\u062b\u0627\u0646\u064a");
        JSONObject body = d.stub.lastRequest("POST", ORDERS).json();
        assertEquals(20, body.getInt("prep_minutes"));
        // A blank fare leaves order_fare out of the body instead of sending zero.
        assertFalse(body.has("order_fare"));
        // A request the server refuses for good shows its message and is not sent again.
        d.stub.seedAccount(new JSONObject().put("phone", R_PHONE).put("setup_required", true));
        typeInto(d.activity.prepTimeInput, "15");
        // The stub now marks the account as needing setup, so this order is refused by the server.
        swipe();
        waitShown("\u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0637\u0639\u0645 \u0644\u0633\u0627 \u0645\u0627 \u062a\u062b\u0628\u0651\u062a");
        d.waitForText(d.activity.getString(R.string.setup_required));
        // Two creates: the accepted order and the refused one; the refusal is not sent again or
        // left pending.
        assertEquals(2, d.stub.requests("POST", ORDERS).size());
        assertFalse(d.app().dispatch.hasPendingItems());
    }

    /** The visible button with exactly this text. */
    Button button(String text) {
        // The first visible match wins, in the order AppDriver.visible returns the views; a
        // missing button fails the test with a dump of the screen.
        for (View v : AppDriver.visible(d.root()))
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        throw new AssertionError("no button " + text + " in:\n" + d.screenText());
    }

    void prepDialog(String minutes) {
        // The button label must equal PREP exactly, so a longer text that begins with PREP does
        // not match.
        button(PREP).performClick();
        d.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogText().contains("\u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632 \u2014 \u0637\u0644\u0628 \u0631\u0642\u0645"));
        // Takes the first visible EditText in the dialog; get() fails the test if the dialog has
        // none.
        EditText field = (EditText) AppDriver.visible(dialog.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        field.setText(minutes);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void setsThePrepTimeOfAnOwnOrder() throws Exception {
        signIn();
        String id = order(FIRST);
        d.stub.setSetting("stage_mode", "selvalor4");
        d.stub.setSetting("prep_minutes_max", 60);
        // The newline after PREP keeps a longer text that merely begins with PREP, such as the
        // swipe prompt, from satisfying the wait.
        d.waitUntil("prep button", () -> d.screenText().contains(PREP + "\n"));
        // 90 is above the 60 minute cap, so a range error is shown and nothing is sent, as the
        // count of one prep request below confirms.
        prepDialog("90");
        d.find("\u0627\u0643\u062a\u0628 \u0639\u062f\u062f \u062f\u0642\u0627\u0626\u0642 \u0635\u062d\u064a\u062d\u0627\u064b \u0645\u0646 \u0661 \u0625\u0644\u0649 60");
        // The minutes typed here are accepted and stored as 45, as the checks that follow show.
        prepDialog("\u0664\u0665");
        waitShown("\u0633\u064f\u062c\u0651\u0644\u062a \u0645\u062f\u0629 \u0627\u0644\u062a\u062c\u0647\u064a\u0632: 45 \u062f\u0642\u064a\u0642\u0629");
        assertEquals(1, d.stub.requests("POST", ORDERS + "/" + id + "/prep").size());
        assertEquals(45, d.stub.lastRequest("POST", ORDERS + "/" + id + "/prep").json().getInt("prep_minutes"));
        assertEquals(45, d.stub.order(id).getInt("prep_minutes"));
        // Once prep minutes are set, the prep button goes away.
        d.waitUntil("prep button gone", () -> !d.screenText().contains(PREP + "\n"));
    }
    /** Moves the main looper's clock on in steps of at most 100 ms, the worker threads running, until the condition holds; returns that clock time. */
    long advanceUntil(String what, BooleanSupplier condition) {
        // The 60 s limit is wall-clock time and guards against a condition that never holds; the
        // simulated clock can move much further.
        long end = System.currentTimeMillis() + 60000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen:\n" + d.screenText());
            // The clock moves on to the next task at most and stands while a poll is on its way, so
            // a poll is sent, seen at the stand-in and answered at one time (the time returned).
            long next = main.getNextScheduledTaskTime().toMillis(), step = next == 0 ? 100 : Math.min(100, next - SystemClock.uptimeMillis());
            // idle() runs due tasks without moving the clock, which is what keeps the clock still
            // while a reply is pending or when the next task is already due.
            if (d.app().dispatch.pendingReply || step <= 0) main.idle(); else main.idleFor(Duration.ofMillis(step));
            // The real 10 ms pause gives the app's worker threads time to send and receive before
            // the condition is checked again.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Returns the simulated clock, so differences between calls measure app timing and not
        // test run time.
        return SystemClock.uptimeMillis();
    }

    /**
     * Counts every state GET the stub has received, failed ones included, which makes it a poll
     * counter.
     */
    int polls() { return d.stub.requests("GET", "/api/boxit/state").size(); }

    @Test
    public void tracksOrdersAndPrintsANewOneOnThePairedPrinter() throws Exception {
        // The connect permission is granted before the adapter is used and the bonded printer is
        // set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("BT Printer");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // The socket the shadow hands out for the printer; what the app writes to it is the paper.
        PipedInputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(PrinterHelper.SPP_UUID)).getOutputStreamSink();
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        // The test thread reads paper while this thread writes it, so both sides lock on paper.
        Thread reader = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // Copies bytes until the stream ends or fails; an IOException simply ends the
                // thread.
                for (int n; (n = sink.read(b)) > 0; ) synchronized (paper) { paper.write(b, 0, n); }
            } catch (IOException ended) {
            }
        });
        // As a daemon, the reader never holds the JVM open if the sink stays open.
        reader.setDaemon(true);
        reader.start();
        signIn();
        String first = order(FIRST);   // the first orders seen are only remembered
        String second = order("\u062b\u0627\u0646\u064a");
        // The wait ends when the printer prefs' "how" entry holds the value naming the paired
        // device, which shows that the print went through that device.
        d.waitUntil("printed", () -> "\u0628\u0644\u0648\u062a\u0648\u062b BT Printer".equals(PrinterHelper.getPrinterPrefs(d.activity).getString("how", "")));
        byte[] bytes;
        synchronized (paper) { bytes = paper.toByteArray(); }
        // ESC @, then a raster band 384 px (48 bytes) wide, and the closing feed.
        assertArrayEquals(new byte[] {27, 64, 29, 118, 48, 0, 48, 0}, Arrays.copyOf(bytes, 8));
        assertArrayEquals(new byte[] {27, 100, 4}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
        // The poll keeps each card's text and colour with its order.
        assertEquals(Styles.colorFor(2), d.find("\u0637\u0644\u0628 \u0631\u0642\u0645 " + d.stub.order(second).getLong("request_no")).getCurrentTextColor());
        // Assigning the first order changes its card to ON_WAY with the next colour in Styles.
        d.stub.assignOrder(first, SAMER);
        d.waitForText(ON_WAY);
        assertEquals(Styles.colorFor(3), d.find(ON_WAY).getCurrentTextColor());
        // The heading text ending in (2) counts both orders as still open.
        d.find("\u0637\u0644\u0628\u0627\u062a\u0643 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 (2)");
    }

    @Test
    public void pollBacksOffWhileTheServerIsDownAndSignsOutWhenTheSessionEnds() {
        signIn();
        // From now on the stub fails every state request.
        d.stub.setSetting("outage", true);
        int n = polls();
        long t1 = advanceUntil("1st failed poll", () -> polls() > n);
        long t2 = advanceUntil("2nd failed poll", () -> polls() > n + 1);
        // Two failures in a row do not show the outage message yet; the third one does.
        assertFalse(shown.stream().anyMatch(t -> t.contains("\u0627\u0644\u062e\u062f\u0645\u0629 \u0645\u062a\u0648\u0642\u0641\u0629")));
        long t3 = advanceUntil("3rd failed poll", () -> polls() > n + 2);
        waitShown("\u0627\u0644\u062e\u062f\u0645\u0629 \u0645\u062a\u0648\u0642\u0641\u0629 \u0645\u0624\u0642\u062a\u0627\u064b");
        d.stub.setSetting("outage", false);
        // The poll after the outage comes after the longest interval, and it succeeds.
        long t4 = advanceUntil("poll after the outage", () -> polls() > n + 3);
        // The interval doubles from the server's 3 s: 6, 12, 24 s.
        assertTrue(t2 - t1 + " ms", t2 - t1 >= 6000 && t2 - t1 < 7000);
        assertTrue(t3 - t2 + " ms", t3 - t2 >= 12000 && t3 - t2 < 13000);
        assertTrue(t4 - t3 + " ms", t4 - t3 >= 24000 && t4 - t3 < 25000);
        d.waitUntil("error cleared", () -> !d.screenText().contains("\u0627\u0644\u062e\u062f\u0645\u0629 \u0645\u062a\u0648\u0642\u0641\u0629"));
        // With the sessions ended, the next poll receives a 401; the app drops its session and
        // shows the session-ended text.
        d.stub.endSessions(R_PHONE);
        advanceUntil("signed out", () -> !d.app().hasSession());
        assertEquals(401, d.stub.lastRequest("GET", "/api/boxit/state").status());
        d.waitForText("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062c\u0644\u0633\u0629 \u2014 \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u062c\u062f\u064a\u062f");
    }

    @Test
    public void pendingApprovalScreenShowsTheReasonAndRefreshesUntilApproved() throws Exception {
        // The 60 s interval leaves the refresh button as the source of the polls counted below.
        d.stub.setSetting("poll_after", 60);
        // Pending approval sends sign-in to the pending screen instead of main.
        d.stub.seedAccount(new JSONObject().put("phone", R_PHONE).put("approval", "pending"));
        d.signIn(R_PHONE);
        d.waitForScreen("pending");
        d.find("\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
        d.stub.rejectRestaurant(R_PHONE, "\u0627\u0644\u0627\u0633\u0645 \u063a\u064a\u0631 \u0648\u0627\u0636\u062d");
        // Each refresh click sends exactly one state poll; here it brings in the rejection and its
        // reason.
        d.click("\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629");
        d.waitForText("\u0627\u0646\u0631\u0641\u0636 \u0637\u0644\u0628 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645");
        d.find("\u0627\u0644\u0633\u0628\u0628: \u0627\u0644\u0627\u0633\u0645 \u063a\u064a\u0631 \u0648\u0627\u0636\u062d");
        int n = polls();
        d.click("\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629");
        // While the account is still rejected, a refresh keeps the app on the pending screen.
        d.waitUntil("refreshed", () -> polls() == n + 1 && !d.app().dispatch.pendingReply);
        assertEquals("pending", d.app().currentScreen());
        d.stub.approveRestaurant(R_PHONE);
        d.click("\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629");
        d.waitForScreen("main");
        d.waitForText(d.activity.getString(R.string.swipe_order));
        // Two refresh clicks after n gave exactly two polls; approval moved the app to main with
        // no extra request.
        assertEquals(n + 2, polls());
    }

    ShadowLocationManager gps() {
        // Grants fine location and turns on GPS; the returned shadow is used to push fixes with
        // simulateLocation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    /** The fix the phone reports: accuracy in metres, mock or not. */
    static Location fix(float accuracy, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(33.5102);
        l.setLongitude(36.2913);
        l.setAccuracy(accuracy);
        // Both timestamps are set to the current moment, so the fix counts as fresh for any age
        // check; only accuracy and mock change between tests.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setMock(mock);
        return l;
    }

    static final String STORE = "/api/boxit/store-location";

    @Test
    public void adminLocationRequestSendsTheStoreFix() throws Exception {
        signIn();
        ShadowLocationManager lm = gps();
        d.stub.requestLocation(R_PHONE, "\u0627\u0644\u0645\u0648\u0642\u0639 \u0627\u0644\u0642\u062f\u064a\u0645 \u063a\u0644\u0637");
        // The stub's request reaches the app by polling; the wait ends when a dialog is showing.
        d.waitUntil("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(dialogText().contains("\u0627\u0644\u0645\u0648\u0642\u0639 \u0627\u0644\u0642\u062f\u064a\u0645 \u063a\u0644\u0637"));
        press(DialogInterface.BUTTON_POSITIVE);
        lm.simulateLocation(fix(12, false));
        waitShown("\u0623\u064f\u0631\u0633\u0644 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0637\u0639\u0645");
        JSONObject body = d.stub.lastRequest("POST", STORE).json();
        // A fix sent in answer to the admin's request is tagged "auto"; the gate screen's button
        // sends "button".
        assertEquals("auto", body.getString("source"));
        assertEquals(33.5102, body.getJSONObject("location").getDouble("lat"), 1e-6);
        assertFalse(body.getJSONObject("location").getBoolean("mock"));
        assertEquals(1, d.stub.requests("POST", STORE).size());
    }

    @Test
    public void storeLocationGateSendsOnlyAUsableFix() throws Exception {
        // In device_proposed mode with setup required, sign-in stops at the store_location gate.
        d.stub.setSetting("store_location_mode", "device_proposed");
        d.stub.seedAccount(new JSONObject().put("phone", R_PHONE).put("setup_required", true));
        d.signIn(R_PHONE);
        d.waitForScreen("store_location");
        // signIn is not used here, so the status texts are recorded from this point.
        shown = AppDriver.shown(d.activity.statusView);
        ShadowLocationManager lm = gps();
        String pin = "\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0647\u0644\u0651\u0642";
        d.click(pin);
        lm.simulateLocation(fix(400, false));   // a rough fix is kept until the 15 s search ends
        // advanceUntil moves the simulated clock past the 15 s search, after which the rough fix
        // is rejected with the ≤ 100 m message.
        advanceUntil("rough fix refused", () -> d.screenText().contains("\u062f\u0642\u0629 \u0627\u0644\u0645\u0648\u0642\u0639 \u0636\u0639\u064a\u0641\u0629 (\u0627\u0644\u0645\u0637\u0644\u0648\u0628 \u2264 100 \u0645)"));
        d.click(pin);
        // An accurate fix flagged as mock is refused as well.
        lm.simulateLocation(fix(10, true));
        waitShown("\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0647\u0645\u064a");
        // Neither the rough fix nor the mock one was posted.
        assertEquals(0, d.stub.requests("POST", STORE).size());
        d.click(pin);
        lm.simulateLocation(fix(8, false));
        // An 8 m non-mock fix passes the gate, is posted and opens main.
        d.waitForScreen("main");
        assertEquals("button", d.stub.lastRequest("POST", STORE).json().getString("source"));
        // With the proposal awaiting the admin, the main screen offers to propose again by GPS.
        d.waitForText("\u0627\u0642\u062a\u0631\u062d \u0645\u0648\u0642\u0639 \u0645\u062a\u062c\u0631\u064a \u0628\u0627\u0644\u0640GPS");
        d.click("\u0627\u0642\u062a\u0631\u062d \u0645\u0648\u0642\u0639 \u0645\u062a\u062c\u0631\u064a \u0628\u0627\u0644\u0640GPS");
        lm.simulateLocation(fix(5, false));
        // The GPS offer on main posts a second proposal with the 5 m fix.
        d.waitUntil("second proposal", () -> d.stub.requests("POST", STORE).size() == 2);
    }

    @Test
    public void profileCardSavesNameAddressAndLocation() throws Exception {
        // An empty address and setup_required make the profile card show after sign-in.
        d.stub.seedAccount(new JSONObject().put("phone", R_PHONE).put("address", "").put("setup_required", true));
        signIn();
        ShadowLocationManager lm = gps();
        d.waitForText(CARD);
        typeInto(d.activity.profileNameInput, "\u0645\u0637\u0639\u0645 \u0627\u0644\u0634\u0627\u0645 \u0627\u0644\u062c\u062f\u064a\u062f");
        typeInto(d.activity.profileAddressInput, "\u0642\u0631\u0628 \u0627\u0644\u062c\u0627\u0645\u0639");
        d.click("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643");
        lm.simulateLocation(fix(10, false));
        // The location text appears only after the 10 m fix is taken; saving before that would
        // lack the location.
        d.waitForText("\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639");
        button("\u062d\u0641\u0638").performClick();
        waitShown("\u062a\u0645 \u062d\u0641\u0638 \u0628\u064a\u0627\u0646\u0627\u062a\u0643");
        JSONObject body = d.stub.lastRequest("POST", "/api/boxit/profile").json();
        assertEquals("\u0645\u0637\u0639\u0645 \u0627\u0644\u0634\u0627\u0645 \u0627\u0644\u062c\u062f\u064a\u062f", body.getString("name"));
        assertEquals("\u0642\u0631\u0628 \u0627\u0644\u062c\u0627\u0645\u0639", body.getString("address"));
        assertEquals(36.2913, body.getJSONObject("location").getDouble("lng"), 1e-6);
        // The saved location becomes a proposal that is pending in the stub's state.
        assertTrue(d.stub.stateOf(R_PHONE).getBoolean("location_proposal_pending"));
        d.waitUntil("card hidden", () -> !d.screenText().contains(CARD));
        // The saved name is the one the account summary shows.
        d.drawer("\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0647\u0627\u062a\u0641");
        // The account summary dialog from the drawer shows the saved name.
        assertTrue(dialogText(), dialogText().contains("\u0627\u0644\u0627\u0633\u0645: \u0645\u0637\u0639\u0645 \u0627\u0644\u0634\u0627\u0645 \u0627\u0644\u062c\u062f\u064a\u062f"));
    }

    @Test
    public void profileCardRefusesABadNameAndCanWait() throws Exception {
        // An empty name brings up the card, and name_locked makes the stub refuse a name change
        // with 409.
        d.stub.seedAccount(new JSONObject().put("phone", R_PHONE).put("name", "").put("name_locked", true));
        signIn();
        d.waitForText(CARD);
        // The typed name is refused in the app with a length message, so no profile request is
        // sent.
        typeInto(d.activity.profileNameInput, "\u0669\u0665\u0660\u0661\u0662\u0663\u0664\u0665");
        button("\u062d\u0641\u0638").performClick();
        d.idle();
        d.find("\u0627\u0643\u062a\u0628 \u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645 (\u0662\u2013\u0666\u0660 \u062d\u0631\u0641\u0627\u064b");
        assertEquals(0, d.stub.requests("POST", "/api/boxit/profile").size());
        typeInto(d.activity.profileNameInput, "\u0645\u0637\u0639\u0645 \u0627\u0644\u0641\u0644");
        button("\u062d\u0641\u0638").performClick();
        // A valid name is sent, and the server's 409 refusal message appears in the status line.
        waitShown("\u0627\u0644\u0627\u0633\u0645 \u0645\u0642\u0641\u0644");
        assertEquals(409, d.stub.lastRequest("POST", "/api/boxit/profile").status());
        // Choosing the card's other button hides it without saving again.
        d.click("\u0644\u0627\u062d\u0642\u0627\u064b");
        assertFalse(d.screenText().contains(CARD));
    }
}
