/*
 * Robolectric tests for the weekly history screen, driven through AppDriver against BackendStub.
 * Each test first sets up server state: it places orders over HTTP, expires or delivers them, and
 * moves the stub clock forward seven days so that an earlier week exists. It then signs in, opens
 * history from the drawer, and checks three things: the screen text, the requests the stub
 * recorded, and the WeeklyProfitChart views in historyList. Every test gets its own AppDriver in
 * setUp, and tearDown stops it.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.ui.WeeklyProfitChart;

import boxit.stub.BackendStub;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11: weekly history and profit chart. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Sign-in and order placement both use this account, so the orders the test places are the
     * ones its history shows.
     */
    static final String PHONE = BackendStub.RESTAURANT_PHONE;
    /**
     * These label constants are matched against the screen text exactly as written. They are never
     * built from resources.
     */
    static final String HISTORY_ROW = "\u0627\u0644\u0633\u062c\u0644\u0627\u062a \u0648\u0623\u0631\u0628\u0627\u062d\u064a";
    /**
     * This label is the control that loads the previous week. The tests use both its presence and
     * its absence as checks.
     */
    static final String OLDER = "\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0627\u0644\u0633\u0627\u0628\u0642 \u25be";
    static final String THIS_WEEK = "\u0647\u0630\u0627 \u0627\u0644\u0623\u0633\u0628\u0648\u0639";
    static final String LAST_WEEK = "\u0627\u0644\u0623\u0633\u0628\u0648\u0639 \u0627\u0644\u0645\u0627\u0636\u064a";
    /**
     * The leading space lets the suffix follow a number directly, as in "250" + POINTS.
     */
    static final String POINTS = " \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643";

    /**
     * A new driver is created before each test and stopped after it, so no app state carries over
     * from one test to the next.
     */
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    /** A courier order placed straight at the stand-in under a second session of the restaurant (seed data). */
    String placeOrder() throws Exception {
        // The order goes straight to the stub's HTTP endpoint, not through the UI. Its bearer
        // token comes from sessionFor(PHONE), so it does not touch the session the app holds.
        HttpURLConnection c = (HttpURLConnection) new URL(d.stub.origin() + "/api/boxit/orders").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + d.stub.sessionFor(PHONE));
        // Each call gets a new random key, so no two calls in a test share one.
        c.setRequestProperty("Idempotency-Key", UUID.randomUUID().toString());
        // The body is an empty JSON object. Try-with-resources closes the output stream before the
        // reply is read.
        try (OutputStream out = c.getOutputStream()) { out.write("{}".getBytes(StandardCharsets.UTF_8)); }
        // HttpURLConnection.getInputStream throws on an error status, so a refused order fails the
        // test here, not later.
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(reply).getJSONObject("order").getString("id");
    }

    /**
     * The order of steps matters: the drawer is used only after the main screen's swipe_order text
     * shows. The final check confirms the drawer row switched the activity to the "history"
     * screen.
     */
    void openHistory() {
        d.signIn(PHONE);
        d.waitForText(d.activity.getString(R.string.swipe_order));
        d.drawer(HISTORY_ROW);
        assertEquals("history", d.activity.currentScreen);
    }

    /**
     * Call this after an action that starts a history fetch, so the assertions that follow do not
     * read a half-loaded page.
     */
    void waitLoaded() { d.waitUntil("history page", () -> !d.activity.historyLoading); }

    /**
     * Only visible chart views in historyList are collected. The tests expect one chart per loaded
     * week: one after opening, two after loading the older week.
     */
    List<WeeklyProfitChart> charts() {
        List<WeeklyProfitChart> out = new ArrayList<>();
        for (View v : AppDriver.visible(d.activity.historyList)) if (v instanceof WeeklyProfitChart) out.add((WeeklyProfitChart) v);
        return out;
    }

    @Test
    public void drawerOpensTheWeekWithTotalsChartEntriesAndEarnings() throws Exception {
        // The first order is expired and then the clock moves seven days. That places it in the
        // previous week, which is what makes the older-week control appear.
        String first = placeOrder();
        d.stub.expireOrder(first);
        d.stub.advanceClock(7 * 86400);
        // The second order is delivered in the current week. A payout of 2000 over 5 orders is
        // added to the same account.
        String order = placeOrder();
        d.stub.deliverOrder(order);
        d.stub.addPayout(PHONE, 2000, 5);
        // The request number is read from the stub so the expected entry text can be built from
        // it.
        long requestNo = d.stub.order(order).getLong("request_no");

        openHistory();
        d.waitForText(THIS_WEEK);
        // Opening history sends exactly one request first, for week=0, the current week.
        assertEquals("/api/boxit/history?week=0", d.stub.requests("GET", "/api/boxit/history").get(0).path());
        String text = d.screenText();
        // The summary's profit of 250 comes only from the order delivered this week. The expired
        // order from seven days earlier is not counted here.
        assertTrue(text, text.contains("1 \u0637\u0644\u0628 \u00b7 1 \u0645\u0633\u0644\u0651\u0645 \u00b7 0 \u0645\u0644\u063a\u064a \u00b7 \u0627\u0644\u0631\u0628\u062d 250" + POINTS));
        assertTrue(text, text.contains("\u0637\u0644\u0628 " + requestNo + " \u2014 \u2705 \u062a\u0645 \u0627\u0644\u062a\u0633\u0644\u064a\u0645 \u00b7 +250" + POINTS));
        assertTrue(text, text.contains("\ud83d\udcb5 \u0627\u0633\u062a\u0644\u0645\u062a 2,000" + POINTS + " (5 \u0637\u0644\u0628\u0627\u062a)"));
        assertTrue(text, text.contains("\u0623\u0631\u0628\u0627\u062d\u064a \u0645\u0646 \u0627\u0644\u0637\u0644\u0628\u0627\u062a: 250" + POINTS));
        // The expected chart values come from the stub's own recorded reply. Day i's "earning"
        // must equal the chart's dailyValues[i], in the same order.
        JSONArray days = new JSONObject(d.stub.requests("GET", "/api/boxit/history").get(0).reply()).getJSONArray("days");
        long[] expected = new long[7];
        for (int i = 0; i < 7; i++) expected[i] = days.getJSONObject(i).getLong("earning");
        assertEquals(1, charts().size());
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(charts().get(0).dailyValues));
        // The seven daily values add up to 250, which ties the chart to the summary line's profit.
        assertEquals(250, java.util.Arrays.stream(expected).sum());
        assertTrue(text, text.contains(OLDER));
    }

    @Test
    public void olderWeeksLoadWhileTheServerHasThemAndBackReturnsToMain() throws Exception {
        // The only order lies in the previous week and has expired, so the current week has no
        // orders.
        d.stub.expireOrder(placeOrder());
        d.stub.advanceClock(7 * 86400);
        openHistory();
        d.waitForText(OLDER);
        d.click(OLDER);
        waitLoaded();
        d.waitForText(LAST_WEEK);
        // Only two history requests exist: week=0 from opening the screen and week=1 from the
        // single click.
        assertEquals(2, d.stub.requests("GET", "/api/boxit/history").size());
        assertEquals("/api/boxit/history?week=1", d.stub.requests("GET", "/api/boxit/history").get(1).path());
        String text = d.screenText();
        // After the older week loads, the current week's text is still on screen beside it.
        assertTrue(text, text.contains(THIS_WEEK) && text.contains("\u23f1 \u0644\u0627 \u064a\u0648\u062c\u062f \u0643\u0628\u0627\u062a\u0646"));
        assertFalse(text, text.contains(OLDER));   // has_older false: no further week offered
        // One chart is shown per loaded week.
        assertEquals(2, charts().size());

        // Back from the history screen returns to main, not to the drawer.
        d.back();
        assertEquals("main", d.activity.currentScreen);
        d.waitForText(d.activity.getString(R.string.swipe_order));
    }

    @Test
    public void serverWithoutHistoryShowsTheNoticeAndANetworkFailureItsMessage() throws Exception {
        // With history_enabled off, the stub answers the history request with 404, as checked
        // below. The app shows its notice instead of a week.
        d.stub.setSetting("history_enabled", false);
        d.stub.expireOrder(placeOrder());
        d.stub.advanceClock(7 * 86400);
        openHistory();
        waitLoaded();
        d.waitForText("\u0627\u0644\u0633\u062c\u0644\u0627\u062a \u063a\u064a\u0631 \u0645\u062a\u0627\u062d\u0629 \u0628\u0639\u062f \u2014 \u0633\u062a\u0638\u0647\u0631 \u0628\u0639\u062f \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062e\u0627\u062f\u0645");
        assertEquals(404, d.stub.requests("GET", "/api/boxit/history").get(0).status());

        // back and in again with history on; then the server goes away before the older week
        d.back();
        // History is switched back on and the drawer row is used again without signing in, since
        // the session is still held.
        d.stub.setSetting("history_enabled", true);
        d.drawer(HISTORY_ROW);
        d.waitForText(OLDER);
        // The stub is stopped while the first week is already shown, so only the week=1 fetch
        // fails, and it fails at the network level.
        d.stub.stop();
        d.click(OLDER);
        waitLoaded();
        d.waitForText("\u0644\u0627 \u0627\u062a\u0635\u0627\u0644 \u2014 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0627\u0644\u0629");
        String text = d.screenText();
        assertTrue(text, text.contains(THIS_WEEK) && text.contains(OLDER));   // week kept, retry offered
    }
}
