/*
 * Exercises the restaurant's closing and reopening flows through the UI against the stub backend:
 * taps on the top-bar status pill, the closure form opened from the side drawer and the decision
 * dialog shown after a poll. The stub is steered directly, deciding requests and changing
 * settings, and nextPoll moves the main looper past the poll interval so the app picks the change
 * up. Each test calls signIn first because it registers the listener that fills said, which
 * assertions read to see status messages that a later poll wipes from the screen. Dialogs are
 * found through Robolectric's latest-dialog record and searched by visible text.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import boxit.stub.BackendStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: closing and reopening the restaurant (top-bar pill, banner, decision dialog, closure form). */
@RunWith(RobolectricTestRunner.class)
public class ClosureJobsTest {
    static final String PHONE = BackendStub.RESTAURANT_PHONE;
    static final String CLOSE_REQUESTS = "/api/boxit/restaurant/close-requests";
    /**
     * Exact pill, banner and status texts; tests match them as the whole pill or as part of the
     * visible screen, so a wording change in the app must be mirrored here.
     */
    static final String OPEN = "\ud83d\udfe2 \u0641\u0627\u062a\u062d";
    static final String CLOSED = "\ud83d\udd34 \u0645\u0633\u0643\u0651\u0631";
    static final String CLOSE_PENDING = "\u23f3 \u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642";
    static final String REOPEN_PENDING = "\u23f3 \u0637\u0644\u0628 \u0641\u062a\u062d";
    static final String SCHEDULED = "\ud83d\udd52 \u0625\u063a\u0644\u0627\u0642 \u0645\u062c\u062f\u0648\u0644";
    static final String SENT_FOR_APPROVAL = "\u23f3 \u0627\u0646\u0628\u0639\u062a \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629";
    static final String CANCELLED = "\u0627\u0646\u0644\u063a\u0649 \u0627\u0644\u0637\u0644\u0628";
    static final String DECISION_TITLE = "\u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645";
    static final String DRAWER_ROW = "\ud83d\udd12 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645";

    AppDriver d;
    /** Every status text the app published, in order (a poll clears the status line right after). */
    final List<String> said = new ArrayList<>();

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    /**
     * Signs in, waits for the home screen's swipe_order text, starts recording each status message
     * into said, then waits for the pill to read OPEN; messages published before the listener is
     * added are not recorded.
     */
    void signIn() {
        d.signIn(PHONE);
        d.waitForText(d.activity.getString(R.string.swipe_order));
        d.app().addListener(() -> said.add(d.app().message), false);
        d.waitForText(OPEN);
    }

    /**
     * The pill's current text, used to find and tap it whatever state it shows.
     */
    String pill() { return d.activity.statusToggle.getText().toString(); }

    /**
     * Taps the pill and waits for a new POST to path with actionInFlight cleared, then for the
     * pill to read expectedPill; counting requests before the tap keeps an earlier POST to the
     * same path from ending the wait.
     */
    void tapPill(String expectedPill, String path) {
        int before = d.stub.requests("POST", path).size();
        d.click(pill());
        d.waitUntil(path, () -> d.stub.requests("POST", path).size() > before && !d.app().actionInFlight);
        d.waitForText(expectedPill);
    }

    /** Lets the restaurant's status poll run (poll_after is 20 s of the main looper's clock). */
    void nextPoll() throws Exception {
        int before = d.stub.requests("GET", "/api/boxit/state").size();
        // 21 seconds of looper time is one second beyond the 20-second poll_after, enough for the
        // scheduled poll to come due.
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
        d.waitUntil("poll", () -> d.stub.requests("GET", "/api/boxit/state").size() > before);
        // The closure object of the stub's latest state reply is serialized and compared with
        // String.valueOf(closureData), so the wait ends only when the app holds that same closure.
        String closure = new JSONObject(d.stub.lastRequest("GET", "/api/boxit/state").reply()).optJSONObject("closure").toString();
        d.waitUntil("poll applied", () -> closure.equals(String.valueOf(d.app().closureData)));
    }

    /**
     * Robolectric's most recently shown dialog, cast to AlertDialog; callers rely on the last
     * action having opened one.
     */
    static AlertDialog latestAlert() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static View in(Dialog dialog) { return dialog.getWindow().getDecorView(); }

    /**
     * Clicks the first visible view in the dialog, other than an EditText, whose text contains
     * text.
     */
    static void clickIn(Dialog dialog, String text) { AppDriver.find(in(dialog), text).performClick(); }

    AlertDialog openClosureForm() {
        d.drawer(DRAWER_ROW);
        AlertDialog form = latestAlert();
        assertTrue(form.isShowing());
        return form;
    }

    /**
     * Taps the form button that opens a TimePickerDialog, sets hour and minute and confirms; for
     * example 23, 30 becomes start_hm "23:30" in the request.
     */
    static void pickTime(String button, AlertDialog form, int hour, int minute) {
        clickIn(form, button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pillClosesCancelsAndReopensFollowingThePoll() throws Exception {
        signIn();
        tapPill(CLOSE_PENDING, CLOSE_REQUESTS);
        // Tapping the open pill sends an immediate closure lasting until reopened by hand, reason
        // other with a fixed reason_text; the JSON is compared as serialized text, so it must
        // match exactly.
        assertEquals(new JSONObject().put("start", "now").put("until", "manual").put("reason", "other")
                .put("reason_text", "\u0633\u0643\u0651\u0631 \u0645\u0646 \u0632\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642").toString(),
                d.stub.lastRequest("POST", CLOSE_REQUESTS).json().toString());
        assertTrue(said.contains(SENT_FOR_APPROVAL));
        // The request id is read from the stub's state to build the cancel path.
        long id = d.stub.stateOf(PHONE).getJSONObject("closure").getJSONObject("request").getLong("id");

        // Tapping the pending pill cancels the request; the pill returns to OPEN and the stub
        // marks the request cancelled.
        tapPill(OPEN, CLOSE_REQUESTS + "/" + id + "/cancel");
        assertTrue(said.contains(CANCELLED));
        assertEquals("cancelled", d.stub.stateOf(PHONE).getJSONObject("closure").getJSONObject("request").getString("status"));

        // closed by the admin: the poll turns the pill red; reopening needs approval this time
        tapPill(CLOSE_PENDING, CLOSE_REQUESTS);
        // The stub approves the request and makes reopening need approval; the app learns of both
        // only through the next poll.
        d.stub.decideCloseRequest(PHONE, true, null);
        d.stub.setSetting("reopen_requires_approval", true);
        nextPoll();
        d.waitForText(CLOSED);
        // The approval is announced in the latest dialog, which is dismissed before the pill is
        // tapped again.
        String decision = AppDriver.screenText(in(latestAlert()));
        assertTrue(decision, decision.contains("\u2705 \u0648\u0627\u0641\u0642\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0639\u0644\u0649 \u0625\u063a\u0644\u0627\u0642 \u0645\u0637\u0639\u0645\u0643"));
        latestAlert().dismiss();
        // Reopening now posts to /reopen and leaves the pill at REOPEN_PENDING rather than OPEN.
        tapPill(REOPEN_PENDING, "/api/boxit/restaurant/reopen");
        assertTrue(said.contains("\u23f3 \u0627\u0646\u0628\u0639\u062a \u0637\u0644\u0628 \u0627\u0644\u0641\u062a\u062d \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629"));
        d.waitForText("\u23f3 \u0637\u0644\u0628 \u0627\u0644\u0641\u062a\u062d \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
    }

    @Test
    public void bannerAndOneTimeDecisionDialog() throws Exception {
        signIn();
        tapPill(CLOSE_PENDING, CLOSE_REQUESTS);
        d.waitForText("\u23f3 \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629");
        // Kept so the wait below can spot a newly shown dialog by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        // The stub rejects with a note; the new dialog must show the title, the rejection line and
        // the note.
        d.stub.decideCloseRequest(PHONE, false, "\u0639\u0646\u062f\u0643 \u0637\u0644\u0628\u0627\u062a");
        nextPoll();
        d.waitUntil("decision", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog decision = latestAlert();
        assertTrue(decision != before && decision.isShowing());
        String text = AppDriver.screenText(in(decision));
        assertTrue(text, text.contains(DECISION_TITLE));
        assertTrue(text, text.contains("\u2716 \u0631\u0641\u0636\u062a \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642"));
        assertTrue(text, text.contains("\u0645\u0644\u0627\u062d\u0638\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u0629: \u0639\u0646\u062f\u0643 \u0637\u0644\u0628\u0627\u062a"));
        decision.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
        // After the dialog is acknowledged the pill reads OPEN again and the pending banner is
        // gone.
        assertEquals(OPEN, pill());
        assertFalse(d.screenText().contains("\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0645\u0648\u0627\u0641\u0642\u0629"));

        // the same decision is not announced again, nor an automatic one; closed shows the banner
        nextPoll();
        d.stub.setSetting("close_requires_approval", false);
        // With close_requires_approval off the tap closes at once, so the pill goes straight to
        // CLOSED.
        tapPill(CLOSED, CLOSE_REQUESTS);
        nextPoll();
        assertTrue(ShadowDialog.getLatestDialog() == decision);
        d.waitForText("\ud83d\udd12 \u0645\u0637\u0639\u0645\u0643 \u0645\u0633\u0643\u0651\u0631 \u0644\u062d\u062a\u0649 \u062a\u0631\u062c\u0639 \u062a\u0641\u062a\u062d");
    }

    @Test
    public void closureFormFromTheDrawerSendsAScheduledClosure() throws Exception {
        // Approval is off before sign-in, so the form's request takes effect without a pending
        // state.
        d.stub.setSetting("close_requires_approval", false);
        signIn();
        AlertDialog form = openClosureForm();
        clickIn(form, "\u0628\u0648\u0642\u062a \u0645\u062d\u062f\u062f");
        pickTime("\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0625\u063a\u0644\u0627\u0642", form, 23, 30);
        clickIn(form, "\u0644\u0628\u0639\u062f \u0634\u0648\u064a \u0627\u0644\u064a\u0648\u0645");
        pickTime("\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0641\u062a\u062d", form, 23, 50);
        clickIn(form, "\u0639\u0637\u0644\u0629");
        // The details text is padded with spaces; the request must carry it trimmed.
        detailsField(form).setText("  \u0639\u064a\u062f ");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.waitUntil("close request", () -> d.stub.lastRequest("POST", CLOSE_REQUESTS) != null && !d.app().actionInFlight);
        assertFalse(form.isShowing());
        // Expected body: start "at", until "today", reason "holiday", the two picked times as
        // HH:MM and the trimmed reason_text.
        assertEquals(new JSONObject().put("start", "at").put("until", "today").put("reason", "holiday")
                .put("start_hm", "23:30").put("until_hm", "23:50").put("reason_text", "\u0639\u064a\u062f").toString(),
                d.stub.lastRequest("POST", CLOSE_REQUESTS).json().toString());
        assertTrue(said.contains("\ud83d\udd12 \u062a\u0645 \u2014 \u0645\u0637\u0639\u0645\u0643 \u0645\u0633\u0643\u0651\u0631 \u0648\u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0627\u0646\u0628\u0644\u0651\u063a\u062a"));
        // The pill shows SCHEDULED and a banner line beginning with the scheduled-closure text
        // appears.
        d.waitForText(SCHEDULED);
        d.waitForText("\ud83d\udd52 \u0645\u0637\u0639\u0645\u0643 \u0631\u062d \u064a\u062a\u0633\u0643\u0651\u0631 ");

        // opened again, the form offers only the status, its reason and "reopen me"
        AlertDialog again = openClosureForm();
        String text = AppDriver.screenText(in(again));
        assertTrue(text, text.contains("\u0627\u0644\u0633\u0628\u0628: \u0639\u0637\u0644\u0629 \u2014 \u0639\u064a\u062f"));
        // The question shown when choosing a new closure is absent once one is scheduled.
        assertFalse(text, text.contains("\u0625\u064a\u0645\u062a\u0649 \u0628\u062f\u0643 \u062a\u0633\u0643\u0651\u0631\u061f"));
        // The form's reopen button posts to /reopen and the pill returns to OPEN.
        clickIn(again, "\u0631\u062c\u0651\u0639\u0646\u064a \u0641\u0627\u062a\u062d");
        d.waitUntil("reopen", () -> d.stub.lastRequest("POST", "/api/boxit/restaurant/reopen") != null && !d.app().actionInFlight);
        d.waitForText(OPEN);
        assertTrue(said.contains("\ud83d\udd13 \u0631\u062c\u0639 \u0645\u0637\u0639\u0645\u0643 \u0641\u0627\u062a\u062d"));
    }

    @Test
    public void closureFormRefusesIncompleteInput() throws Exception {
        signIn();
        AlertDialog form = openClosureForm();
        // Each row is a button to tap, or null for none, then the toast expected after pressing
        // the positive button, or null to tap without submitting.
        String[][] steps = {
                {null, "\u0627\u062e\u062a\u0627\u0631 \u0633\u0628\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642"},
                {"\u063a\u064a\u0631 \u0630\u0644\u0643", "\u0627\u0643\u062a\u0628 \u0633\u0628\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642"},
                {"\u063a\u064a\u0631 \u0630\u0644\u0643", "\u0627\u062e\u062a\u0627\u0631 \u0633\u0628\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642"},
                {"\u0628\u0648\u0642\u062a \u0645\u062d\u062f\u062f", "\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0625\u063a\u0644\u0627\u0642"},
                {"\u0647\u0644\u0651\u0642", null},
                {"\u0644\u0628\u0643\u0631\u0627", "\u0627\u062e\u062a\u0627\u0631 \u0633\u0627\u0639\u0629 \u0627\u0644\u0641\u062a\u062d"}};
        for (String[] step : steps) {
            if (step[0] != null) clickIn(form, step[0]);   // "other" twice: the second tap clears the reason
            if (step[1] == null) continue;
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            d.idle();
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
        }
        // After every refusal the form is still open.
        assertTrue(form.isShowing());
        // No close request reached the stub, so each refusal was made in the app.
        assertNull(d.stub.lastRequest("POST", CLOSE_REQUESTS));
    }

    @Test
    public void cancellingADecidedRequestShowsTheServerRefusal() throws Exception {
        signIn();
        tapPill(CLOSE_PENDING, CLOSE_REQUESTS);
        long id = d.stub.stateOf(PHONE).getJSONObject("closure").getJSONObject("request").getLong("id");
        // The stub decides the request before the app sends its cancel, so the cancel arrives
        // after the decision.
        d.stub.decideCloseRequest(PHONE, true, null);
        // Tapped directly rather than through click so the disabled state can be checked while the
        // request runs.
        d.activity.statusToggle.performClick();
        assertFalse(d.activity.statusToggle.isEnabled());   // no second tap while the request runs
        d.waitUntil("refusal", () -> !d.app().actionInFlight);
        // The late cancel gets 409 and the app sets isError; the next poll then turns the pill to
        // CLOSED.
        assertEquals(409, d.stub.lastRequest("POST", CLOSE_REQUESTS + "/" + id + "/cancel").status());
        assertTrue(d.app().isError);
        d.waitForText("\u0627\u0644\u0637\u0644\u0628 \u0627\u0646\u062d\u0633\u0645 \u0645\u0646 \u0642\u0628\u0644");
        nextPoll();
        d.waitForText(CLOSED);
    }

    /**
     * The form's first visible EditText is taken as the reason-details field.
     */
    static EditText detailsField(AlertDialog form) {
        for (View v : AppDriver.visible(in(form))) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no details field");
    }
}
