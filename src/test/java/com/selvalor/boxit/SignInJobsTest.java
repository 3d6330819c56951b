/*
 * Robolectric tests for sign-in and sign-up, driven through AppDriver against BackendStub. They
 * cover the entry screen, the location step before login, the phone step, the code request and its
 * countdown, code entry, inbound message verification, choosing a role for a new number, signup,
 * and a pasted referral code. The helpers chain: toLocationStep, then toPhoneStep, requestCode,
 * typeCode and toSignup, each waiting for a named screen from currentScreen(). Two clocks are
 * moved separately: later() idles the main looper for app timers, and stub.advanceClock moves
 * server time. Tests move both when both waits matter. restart() recreates the application object
 * over the same stored data to imitate process death.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import app.ui.MapTileView;

import boxit.stub.BackendStub;
import boxit.stub.BackendStub.Received;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Sign-in and sign-up jobs (issue 6): entry, login location, phone, code, WhatsApp, role, signup, referral. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * Fine and coarse location are granted together. The result arrays the tests pass hold two
     * entries to match.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * These labels are matched against buttons and screen text as written.
     */
    static final String RESTAURANT = "\u0645\u0637\u0639\u0645", DELEGATE = "\u0645\u0646\u062f\u0648\u0628", NEXT = "\u0627\u0644\u062a\u0627\u0644\u064a", SEND = "\u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642",
            PICK = "\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639\u064a", RESEND = "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0625\u0631\u0633\u0627\u0644", WA = "\u0627\u0631\u0633\u0644 \u0639\u0628\u0631 \u0648\u0627\u062a\u0633\u0627\u0628";
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    /**
     * Tests that send the app to an unreachable backend change this property. It is put back to
     * the stub origin before stopping, even when a test fails midway.
     */
    @After public void tearDown() { System.setProperty("boxit.backend", d.stub.origin()); d.stop(); }

    // ------------------------------------------------------------------ helpers

    void press(String label) {
        // The driver waits for the button, clicks it, then idles so the click's handlers have run
        // before the caller checks the screen.
        d.waitUntil("button " + label, () -> d.button(label) != null);
        d.button(label).performClick();
        d.idle();
    }

    void toLocationStep() {
        // The app is launched only when no activity exists, so a test that has already launched it
        // can continue from that point.
        if (d.activity == null) d.launch();
        press(RESTAURANT);
        d.waitForScreen("login_location");
    }

    void toPhoneStep() {
        toLocationStep();
        press(NEXT);
        d.waitForScreen("onboarding");
    }

    /** From the phone step: types the number and asks for the code; returns the screen reached. */
    void requestCode(String phone, String screen) {
        d.type(R.id.phone, phone);
        press(SEND);
        d.waitForScreen(screen);
    }

    /**
     * Only the text is set; no button is pressed. The tests then reach the next screen from the
     * typed code alone.
     */
    void typeCode(String code) { ((EditText) d.activity.findViewById(R.id.otp)).setText(code); d.idle(); }

    /**
     * Always returns a six-digit code that differs from the given one: 000000, or 111111 when the
     * real code is 000000.
     */
    String wrong(String code) { return code.equals("000000") ? "111111" : "000000"; }

    /**
     * Returns the JSON body of the most recent POST to /api/boxit plus the given path.
     */
    JSONObject last(String path) { return d.stub.lastRequest("POST", "/api/boxit" + path).json(); }

    /**
     * Moves only the app's main-looper time, for example the resend countdown. The stub's clock is
     * left unchanged.
     */
    void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * This only grants the permission. It delivers no permission result, so tests that need one
     * call onRequestPermissionsResult themselves.
     */
    void allowLocation() { shadowOf(d.app()).grantPermissions(LOCATION); }

    LocationManager locations() { return d.app().getSystemService(LocationManager.class); }

    /**
     * The fix carries the current wall time and elapsed realtime so it counts as fresh. Accuracy
     * is in metres; 12 is a good fix and 400 a rough one in the tests.
     */
    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Each call consumes the next started activity intent, so a second call returns the one after
     * it.
     */
    Intent started() { return shadowOf(d.activity).getNextStartedActivity(); }

    /** The process dies and starts again: a new BoxitApp over the same stored prefs, and a new MainActivity. */
    void restart() {
        // The old activity is fully torn down and the old app's pending callbacks are removed, so
        // its timers cannot fire inside the new process.
        d.controller.pause().stop().destroy();
        BoxitApp old = d.app();
        old.handler.removeCallbacksAndMessages(null);
        BoxitApp fresh = new BoxitApp();
        // The new app is attached to the old base context, so preferences written before the
        // restart are read again.
        shadowOf(fresh).callAttach(old.getBaseContext());
        // Robolectric's current application is swapped for the new one, so context lookups after
        // this point see it.
        RuntimeEnvironment.application = fresh;
        fresh.onCreate();
        d.launch();
        // Confirms that the relaunched activity is bound to the new application, not the old one.
        assertSame(fresh, d.activity.app);
    }

    /** Signs a new number in up to the signup name step. */
    void toSignup(String phone) {
        // signup_name is reached only for numbers the stub has no account for; the tests use fresh
        // +9639x numbers.
        toPhoneStep();
        requestCode(phone, "otp");
        typeCode(d.stub.lastCode(phone));
        d.waitForScreen("signup_name");
    }

    // ------------------------------------------------------------------ job 9: the entry screen

    @Test
    public void entryScreenChoosesTheAccountType() {
        // A one-second server resend wait lets the second code request below go through after both
        // clocks move two seconds.
        d.stub.setSetting("otp_resend_after", 1);
        d.launch();
        assertEquals("entry", d.app().currentScreen());
        d.waitUntil("the buttons /config names", () -> d.button(DELEGATE) != null && d.button("\u0645\u0633\u062a\u062e\u062f\u0645") != null);
        // The third account type opens a web address instead of continuing sign-in.
        d.button("\u0645\u0633\u062a\u062e\u062f\u0645").performClick();
        assertEquals("https://app.example/cb/", started().getDataString());
        // The delegate's number asked for as a restaurant: the server refuses, back leads to the entry screen.
        toPhoneStep();
        // The delegate's number is put through the restaurant path. The server refuses it after
        // the code, and the app stays on onboarding.
        requestCode(BackendStub.DELEGATE_PHONE, "otp");
        typeCode(d.stub.lastCode(BackendStub.DELEGATE_PHONE));
        d.waitForText("\u0647\u0630\u0627 \u0627\u0644\u0631\u0642\u0645 \u0645\u0633\u062c\u0651\u0644 \u0643\u062d\u0633\u0627\u0628 \u0645\u0646\u062f\u0648\u0628");
        assertEquals("onboarding", d.app().currentScreen());
        d.back();
        assertEquals("entry", d.app().currentScreen());
        press(DELEGATE);
        assertEquals("login_location", d.app().currentScreen());
        press(NEXT);
        // Both the app clock and the stub clock move two seconds, so neither side blocks the
        // second code request for the same number.
        later(2);
        d.stub.advanceClock(2);
        requestCode(BackendStub.DELEGATE_PHONE, "otp");
        // After choosing the delegate button, the code request carries role "delegate".
        assertEquals("delegate", last("/otp/request").optString("role"));
        typeCode(d.stub.lastCode(BackendStub.DELEGATE_PHONE));
        d.waitForScreen("delegate");
    }

    // ------------------------------------------------------------------ job 1: locate me

    @Test
    public void locatesBeforeSignInAndCentresTheMap() {
        // The map's static fields are reset so values left by an earlier test cannot satisfy the
        // waits below.
        MapTileView.started = false;
        MapTileView.tileUrl = null;
        MapTileView.tileCache.clear();
        toLocationStep();
        PermissionsRequest asked = shadowOf(d.activity).getLastRequestedPermission();
        // 44 is the app's location request code. The test grants the permission and then delivers
        // the granted results itself.
        assertEquals(44, asked.requestCode);
        allowLocation();
        d.activity.onRequestPermissionsResult(44, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        d.waitForText("\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643\u2026");
        shadowOf(locations()).simulateLocation(fix(33.5138, 36.2765, 12));
        d.waitForText("\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643 \u2705");
        MapTileView map = d.activity.mapView;
        assertEquals(33.5138, map.lat, 1e-9);
        assertEquals(36.2765, map.lng, 1e-9);
        // A located map centres on the fix at zoom 16 with the scale shown.
        assertEquals(16, map.zoom);
        assertTrue(map.showScale);
        // The fix is stored as "lat,lng" with four decimals, as given.
        assertEquals("33.5138,36.2765", d.app().api.getPref("last_loc"));
        // Tiles come from the template the stand-in's map-config gives.
        d.waitUntil("map config", () -> MapTileView.tileUrl != null);
        assertEquals(d.stub.origin() + "/tiles/{z}/{x}/{y}.png", MapTileView.tileUrl);
        // The view is laid out at 480 by 320 if it has no size yet, so draw() has a real bitmap to
        // draw into and can request tiles.
        if (map.getWidth() == 0) map.layout(0, 0, 480, 320);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        double lat = Math.toRadians(33.5138);
        // At zoom 16 each axis has 2^16 = 65536 tiles. For example, x = floor((36.2765 + 180) /
        // 360 × 65536) = floor(39371.9) = 39371. y uses the Web Mercator formula on the latitude
        // in radians.
        int x = (int) Math.floor((36.2765 + 180) / 360 * 65536);
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 65536);
        // Tiles are cached under "zoom/x/y". The stub's reply for that same tile must have been
        // 200.
        d.waitUntil("the centre tile", () -> MapTileView.tileCache.containsKey("16/" + x + "/" + y));
        assertEquals(200, d.stub.lastRequest("GET", "/tiles/16/" + x + "/" + y + ".png").status());
    }

    @Test
    public void locationDeniedRoughAndOffLetTheUserGoOn() {
        toLocationStep();
        PermissionsRequest asked = shadowOf(d.activity).getLastRequestedPermission();
        // Both permissions are denied, yet the next-step button stays available.
        d.activity.onRequestPermissionsResult(44, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        d.waitForText("\u0645\u0627 \u0642\u062f\u0631\u0646\u0627 \u0646\u062d\u062f\u062f \u0645\u0648\u0642\u0639\u0643 \u2014 \u0641\u064a\u0643 \u062a\u0643\u0645\u0644 \u0648\u062a\u062d\u062f\u062f\u0647 \u0628\u0639\u062f\u064a\u0646");
        assertNotNull(d.button(NEXT));
        // Allowed later in the settings: a fix of 400 m is rough (more than the 100 m /config allows).
        allowLocation();
        press(PICK);
        shadowOf(locations()).simulateLocation(fix(33.5, 36.3, 400));
        // The main looper idles 16 seconds before the rough-fix message is expected.
        later(16);
        d.waitForText("\u0645\u0648\u0642\u0639\u0643 \u062a\u0642\u0631\u064a\u0628\u064a \u2014 \u0641\u064a\u0643 \u062a\u0643\u0645\u0644 \u0648\u062a\u062d\u062f\u062f\u0647 \u0628\u0639\u062f\u064a\u0646");
        // Location switched off: the button opens the location settings; back from them it locates again.
        shadowOf(locations()).setLocationEnabled(false);
        press(PICK);
        d.waitForText("\u0627\u0644\u0645\u0648\u0642\u0639 \u0645\u0637\u0641\u064a \u0628\u0627\u0644\u062c\u0648\u0627\u0644 \u2014 \u0634\u063a\u0651\u0644\u0647");
        press("\u2699\ufe0f \u0634\u063a\u0651\u0644 \u0627\u0644\u0645\u0648\u0642\u0639");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started().getAction());
        shadowOf(locations()).setLocationEnabled(true);
        // Pause followed by resume imitates coming back from the system settings. The app then
        // starts locating again.
        d.controller.pause().resume();
        d.waitForText("\u062c\u0627\u0631\u064d \u062a\u062d\u062f\u064a\u062f \u0645\u0648\u0642\u0639\u0643\u2026");
        // Location is not required: the next step opens whether or not a fix arrived.
        press(NEXT);
        assertEquals("onboarding", d.app().currentScreen());
    }

    // ------------------------------------------------------------------ job 2: the phone step

    @Test
    public void phoneStepIsKeptAcrossARestart() {
        toPhoneStep();
        // The number is typed but not sent. After the restart, both the screen and the field's
        // text are restored from stored state.
        d.type(R.id.phone, "0911000001");
        restart();
        assertEquals("onboarding", d.app().currentScreen());
        assertEquals("0911000001", ((EditText) d.activity.findViewById(R.id.phone)).getText().toString());
    }

    // ------------------------------------------------------------------ job 3: request the code

    @Test
    public void requestsTheCodeForTheNormalisedNumber() {
        toPhoneStep();
        // Spaces and the local 09 form are normalised to RESTAURANT_PHONE before sending. The
        // 00963 form used further down normalises to the same number.
        requestCode("0911 000 001", "otp");
        JSONObject sent = last("/otp/request");
        assertEquals(BackendStub.RESTAURANT_PHONE, sent.optString("phone"));
        assertEquals("restaurant", sent.optString("role"));
        // The device key sent is the one held in deviceApi.store.
        assertEquals(d.app().deviceApi.store, sent.optString("device_key"));
        d.waitForText("\u0623\u062f\u062e\u0644 \u0631\u0645\u0632 \u0648\u0627\u062a\u0633\u0627\u0628 \u0627\u0644\u0645\u0643\u0648\u0651\u0646 \u0645\u0646 \u0633\u062a\u0629 \u0623\u0631\u0642\u0627\u0645");
        // The countdown starts at 60 with the button disabled. After 20 seconds either 40 or 41 is
        // accepted, to allow for one second of rounding.
        assertEquals("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0625\u0631\u0633\u0627\u0644 \u0628\u0639\u062f 60 \u062b", d.activity.resendButton.getText().toString());
        assertFalse(d.activity.resendButton.isEnabled());
        later(20);
        assertTrue(d.activity.resendButton.getText().toString().matches("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0625\u0631\u0633\u0627\u0644 \u0628\u0639\u062f 4[01] \u062b"));
    }

    @Test
    public void badNumberIsRefusedAndA429WaitSurvivesARestart() {
        toPhoneStep();
        // "12345" is refused on the device, so no request reaches the stub.
        requestCode("12345", "onboarding");
        d.waitForText("\u0631\u0642\u0645 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d \u2014 \u0645\u062b\u0627\u0644: 09xxxxxxxx");
        assertTrue(d.stub.requests("POST", "/api/boxit/otp/request").isEmpty());
        requestCode("00963911000001", "otp");
        // The app's own wait is over, the server's is not: resend gets a 429.
        later(61);
        press(RESEND);
        d.waitForText("\u0637\u0644\u0628\u062a \u0631\u0645\u0632\u0627\u064b \u0642\u0628\u0644 \u0642\u0644\u064a\u0644");
        Received refused = d.stub.lastRequest("POST", "/api/boxit/otp/request");
        assertEquals(429, refused.status());
        assertEquals(BackendStub.RESTAURANT_PHONE, refused.json().optString("phone"));
        // After the restart the otp screen shows a countdown of 1 to 99 seconds with resend
        // disabled, so the server's wait was kept across the restart.
        restart();
        assertEquals("otp", d.app().currentScreen());
        assertTrue(d.activity.resendButton.getText().toString().matches("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0625\u0631\u0633\u0627\u0644 \u0628\u0639\u062f [1-9][0-9]? \u062b"));
        assertFalse(d.activity.resendButton.isEnabled());
        press("\u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0631\u0642\u0645");
        assertEquals("onboarding", d.app().currentScreen());
        // Back on the phone step, the send button is also disabled and shows the same wait.
        assertTrue(d.activity.submitButton.getText().toString().startsWith("\u0623\u0639\u062f \u0627\u0644\u0625\u0631\u0633\u0627\u0644 \u0628\u0639\u062f"));
        assertFalse(d.activity.submitButton.isEnabled());
    }

    // ------------------------------------------------------------------ job 4: enter the code

    @Test
    public void arabicDigitsCodeSignsIn() {
        toPhoneStep();
        requestCode(BackendStub.RESTAURANT_PHONE, "otp");
        String code = d.stub.lastCode(BackendStub.RESTAURANT_PHONE);
        StringBuilder arabic = new StringBuilder();
        // Each ASCII digit is shifted to the Arabic-Indic block starting at U+0660; for example
        // '7' becomes U+0667. The verify request below still carries the ASCII code.
        for (char c : code.toCharArray()) arabic.append((char) ('\u0660' + c - '0'));
        typeCode(arabic.toString());
        d.waitForScreen("success");
        JSONObject sent = last("/otp/verify");
        assertEquals(code, sent.optString("code"));
        assertEquals(d.stub.lastChallengeId(BackendStub.RESTAURANT_PHONE), sent.optString("challenge_id"));
        // The typed-code path sends flow "direct" together with the challenge id from the code
        // request.
        assertEquals("direct", sent.optString("flow"));
        d.waitForScreen("main");
        assertTrue(d.app().hasSession());
        // Once main is reached, no request is still pending.
        assertFalse(d.app().requestPending);
    }

    @Test
    public void wrongCodeSaysAttemptsLeftAndRetryAfterANetworkFailure() {
        toPhoneStep();
        requestCode(BackendStub.RESTAURANT_PHONE, "otp");
        String code = d.stub.lastCode(BackendStub.RESTAURANT_PHONE);
        typeCode(wrong(code));
        d.waitForText("\u0627\u0644\u0631\u0645\u0632 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d \u2014 \u0628\u0642\u064a 4 \u0645\u062d\u0627\u0648\u0644\u0627\u062a");
        // After a wrong code the field is emptied, ready for the next attempt.
        assertEquals("", ((EditText) d.activity.findViewById(R.id.otp)).getText().toString());
        // The network fails: the code is kept and "retry" sends it again.
        System.setProperty("boxit.backend", "https://localhost:1");
        typeCode(code);
        d.waitUntil("retry", () -> d.button("\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629") != null);
        System.setProperty("boxit.backend", d.stub.origin());
        press("\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629");
        d.waitForScreen("main");
        // Two verify requests reach the stub: the wrong code and the retry. The failed attempt
        // went to the unreachable address and never arrived.
        assertEquals(2, d.stub.requests("POST", "/api/boxit/otp/verify").size());
    }

    // ------------------------------------------------------------------ job 5: WhatsApp inbound

    @Test
    public void whatsappMessageSignsIn() {
        // In "inbound" mode a code request leads to the otp_wa screen, not the typed-code screen.
        d.stub.setSetting("otp_mode", "inbound");
        toPhoneStep();
        requestCode(BackendStub.RESTAURANT_PHONE, "otp_wa");
        press(WA);
        // The button opens an external messaging link.
        assertTrue(started().getDataString().startsWith("https://wa.me/"));
        // The message arrives at the stub while the activity is paused. Resuming leads to a status
        // request and then a verify with inbound true and an empty code.
        d.controller.pause();
        d.stub.inboundWhatsapp(d.stub.lastChallengeId(BackendStub.RESTAURANT_PHONE), BackendStub.RESTAURANT_PHONE);
        d.controller.resume();
        d.waitForScreen("main");
        JSONObject sent = last("/otp/verify");
        assertTrue(sent.optBoolean("inbound"));
        assertEquals("", sent.optString("code"));
        assertFalse(d.stub.requests("POST", "/api/boxit/otp/status").isEmpty());
    }

    @Test
    public void whatsappMissingSlowOrWrongNumberThenTheCodeIsSent() {
        d.stub.setSetting("otp_mode", "inbound");
        toPhoneStep();
        requestCode(BackendStub.RESTAURANT_PHONE, "otp_wa");
        // With checkActivities on, Robolectric refuses to start activities that nothing resolves,
        // which imitates the messaging app being absent. It is switched off again before the
        // second press.
        shadowOf(d.app()).checkActivities(true);
        press(WA);
        d.waitForText("\u0648\u0627\u062a\u0633\u0627\u0628 \u0645\u0634 \u0645\u062b\u0628\u0651\u062a");
        shadowOf(d.app()).checkActivities(false);
        press(WA);
        // Returning without any message having arrived shows the not-received text.
        d.controller.pause().resume();
        d.waitForText("\u0645\u0627 \u0648\u0635\u0644\u062a\u0646\u0627 \u0631\u0633\u0627\u0644\u062a\u0643 \u0644\u0633\u0627");
        // A message from a different number gets its own text, which includes the expected number.
        d.stub.inboundWhatsapp(d.stub.lastChallengeId(BackendStub.RESTAURANT_PHONE), "+963999000009");
        d.waitForText("\u0648\u0635\u0644\u062a \u0631\u0633\u0627\u0644\u062a\u0643 \u0645\u0646 \u0648\u0627\u062a\u0633\u0627\u0628 \u0631\u0642\u0645\u0647 \u063a\u064a\u0631 " + BackendStub.RESTAURANT_PHONE + " \u2014");
        // This fallback asks for a code to be sent out instead.
        press("\u0645\u0627 \u0639\u0646\u062f\u0643 \u0648\u0627\u062a\u0633\u0627\u0628 \u0639\u0644\u0649 \u0647\u0627\u0644\u062c\u0647\u0627\u0632\u061f \u0627\u0628\u0639\u062a\u0648\u0644\u064a \u0627\u0644\u0631\u0645\u0632");
        // The screen turns to "otp" at the tap; the new code's request is still on its way.
        d.waitUntil("the new code", () -> !d.app().requestPending && "otp".equals(d.app().currentScreen()));
        assertEquals("outbound", last("/otp/request").optString("delivery"));
        assertNotNull(d.stub.lastCode(BackendStub.RESTAURANT_PHONE));
    }

    // ------------------------------------------------------------------ job 6: account type of a new number

    @Test
    public void newNumberChoosesDelegateAndSignsUp() {
        toPhoneStep();
        requestCode("+963944000004", "otp");
        // Before any code is typed, choosing the role on the otp screen records it in newRole, and
        // the verify request then sends it.
        press(DELEGATE);
        assertEquals("delegate", d.app().newRole);
        typeCode(d.stub.lastCode("+963944000004"));
        d.waitForScreen("signup_name");
        assertEquals("delegate", last("/otp/verify").optString("role"));
        d.type(R.id.restaurant_name, "\u0633\u0627\u0645\u0631 \u0627\u0644\u062d\u0644\u0628\u064a");
        press("\u062a\u0633\u062c\u064a\u0644");
        d.waitForScreen("delegate");
        JSONObject sent = last("/signup/complete");
        assertEquals("\u0633\u0627\u0645\u0631 \u0627\u0644\u062d\u0644\u0628\u064a", sent.optString("name"));
        // The delegate signup sends only the name, with no address key.
        assertFalse(sent.has("address"));
        assertEquals("delegate", d.stub.stateOf("+963944000004").optString("role"));
        String logOut = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c";
        d.waitForText(logOut);
        // Logging out from the delegate screen leads back to entry.
        d.click(logOut);
        d.waitForScreen("entry");
    }

    // ------------------------------------------------------------------ job 7: sign up

    @Test
    public void restaurantSignsUpWithNameLocationAndAddress() {
        toSignup("+963955000005");
        d.waitForText("\u0627\u0644\u062e\u0637\u0648\u0629 \u0661 \u0645\u0646 \u0662 \u00b7 \u0627\u0633\u0645 \u0645\u0637\u0639\u0645\u0643");
        d.type(R.id.restaurant_name, "\u0645\u0637\u0639\u0645 \u0627\u0644\u064a\u0627\u0633\u0645\u064a\u0646");
        press(NEXT);
        d.waitForScreen("signup_location");
        allowLocation();
        // The GPS button for the restaurant's location is pressed after the permission is granted,
        // then a fix 10 metres accurate arrives.
        press("\ud83d\udccd \u062d\u062f\u0651\u062f \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0628\u0627\u0644\u0640GPS");
        shadowOf(locations()).simulateLocation(fix(33.51, 36.29, 10));
        d.waitForText("\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0648\u0642\u0639 \u2705");
        d.activity.addressInput.setText("\u0642\u0631\u0628 \u0645\u062d\u0637\u0629 \u0627\u0644\u0648\u0642\u0648\u062f \u2014 \u0627\u0644\u062d\u0627\u0636\u0631");
        press("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645");
        d.waitUntil("signed in", () -> d.app().hasSession() && !"success".equals(d.app().currentScreen()));
        JSONObject sent = last("/signup/complete");
        assertEquals("\u0645\u0637\u0639\u0645 \u0627\u0644\u064a\u0627\u0633\u0645\u064a\u0646", sent.optString("name"));
        assertEquals("\u0642\u0631\u0628 \u0645\u062d\u0637\u0629 \u0627\u0644\u0648\u0642\u0648\u062f \u2014 \u0627\u0644\u062d\u0627\u0636\u0631", sent.optString("address"));
        assertEquals(33.51, sent.optJSONObject("location").optDouble("lat"), 1e-9);
        // The signup_token from the verify reply is passed on unchanged in the complete request.
        assertEquals(d.stub.lastRequest("POST", "/api/boxit/otp/verify").replyJson().optString("signup_token"), sent.optString("signup_token"));
        // A new restaurant ends on the "pending" screen, not main.
        assertEquals("pending", d.app().currentScreen());
    }

    @Test
    public void signupNameRulesBackStepsAndExpiry() {
        // With a one-second server resend wait, the second code request for the same number can go
        // through after both clocks move two seconds.
        d.stub.setSetting("otp_resend_after", 1);
        toSignup("+963966000006");
        // A one-letter name is rejected with the rule text. A name containing a long digit run is
        // also refused, and the screen stays on signup_name.
        d.type(R.id.restaurant_name, "\u0645");
        press(NEXT);
        d.waitForText("\u0627\u0643\u062a\u0628 \u0627\u0633\u0645 \u0627\u0644\u0645\u0637\u0639\u0645 (\u0662\u2013\u0666\u0660 \u062d\u0631\u0641\u0627\u064b \u0628\u0644\u0627 \u0623\u0631\u0642\u0627\u0645 \u0637\u0648\u064a\u0644\u0629)");
        d.type(R.id.restaurant_name, "\u0645\u0637\u0639\u0645 0991234567");
        press(NEXT);
        assertEquals("signup_name", d.app().currentScreen());
        d.type(R.id.restaurant_name, "\u0645\u0637\u0639\u0645 \u0627\u0644\u0648\u0631\u062f");
        press(NEXT);
        assertEquals("signup_location", d.app().currentScreen());
        // Back from location keeps the typed name. A second back leaves signup for onboarding.
        d.back();
        assertEquals("signup_name", d.app().currentScreen());
        assertEquals("\u0645\u0637\u0639\u0645 \u0627\u0644\u0648\u0631\u062f", ((EditText) d.activity.findViewById(R.id.restaurant_name)).getText().toString());
        d.back();
        assertEquals("onboarding", d.app().currentScreen());
        // Again, and this time the signup expires on the server before it is sent.
        later(2);
        d.stub.advanceClock(2);
        requestCode("+963966000006", "otp");
        typeCode(d.stub.lastCode("+963966000006"));
        d.waitForScreen("signup_name");
        d.type(R.id.restaurant_name, "\u0645\u0637\u0639\u0645 \u0627\u0644\u0648\u0631\u062f");
        press(NEXT);
        // The stub clock moves 1801 seconds between the name step and sending. The complete
        // request then fails, and the app returns to onboarding with no session.
        d.stub.advanceClock(1801);
        press("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645");
        d.waitForText("\u0627\u0646\u062a\u0647\u062a \u0645\u0647\u0644\u0629 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u2014 \u0627\u0628\u062f\u0623 \u0645\u0646 \u062c\u062f\u064a\u062f");
        assertEquals("onboarding", d.app().currentScreen());
        assertFalse(d.app().hasSession());
    }

    // ------------------------------------------------------------------ job 8: referral code at signup

    @Test
    public void pastedReferralCodeBindsTheNewAccount() {
        // The code belongs to the seeded restaurant account, so binding to it can be checked in
        // the stub's state.
        String code = d.stub.stateOf(BackendStub.RESTAURANT_PHONE).optJSONObject("referral").optString("code");
        toPhoneStep();
        d.app().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("ref", " " + code.substring(0, 4).toLowerCase() + "-" + code.substring(4) + " "));
        press("\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629");
        // The field shows the pasted text trimmed of its spaces but keeps the lowercase and the
        // hyphen.
        assertEquals(code.substring(0, 4).toLowerCase() + "-" + code.substring(4), d.activity.referralInput.getText().toString());
        requestCode("+963977000007", "otp");
        typeCode(d.stub.lastCode("+963977000007"));
        d.waitForScreen("signup_name");
        JSONObject sent = last("/otp/verify");
        // The verify request carries the code in its original form under referral_code, with no
        // "referral" key.
        assertEquals(code, sent.optString("referral_code"));
        assertFalse(sent.has("referral"));
        d.type(R.id.restaurant_name, "\u0645\u0637\u0639\u0645 \u0627\u0644\u0646\u062e\u064a\u0644");
        press(NEXT);
        press("\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0637\u0639\u0645");
        d.waitUntil("signed in", () -> d.app().hasSession());
        // The new account is bound to the referrer once signup completes.
        assertTrue(d.stub.stateOf("+963977000007").optJSONObject("referral").optBoolean("bound"));
    }
}
