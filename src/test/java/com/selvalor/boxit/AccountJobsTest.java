/*
 * Exercises account, referral and link jobs end to end under Robolectric. Each test builds a fresh
 * AppDriver, seeds the backend stub, signs in through the real screens and acts on the drawer, top
 * bar or dialogs. It then checks both the requests the stub recorded and what the app showed or
 * launched. The helpers share the one driver field, so signIn or d.launch must run before any
 * helper that reads d.activity, such as statusLine or bind. started drains Robolectric's queue of
 * started activities, so each browser or share intent can be read only once.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.Styles;
import app.util.ColorTheme;
import app.util.UrlRules;

import boxit.stub.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 13: account, referral and links, each job from the control a user touches to the stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Phone the stub knows as a restaurant account; most tests sign in with it.
     */
    static final String R_PHONE = BackendStub.RESTAURANT_PHONE;
    /**
     * Drawer row label that opens the bind dialog; tests check whether it is present to tell if
     * binding is still offered.
     */
    static final String BIND_ROW = "\u0631\u0628\u0637 \u0631\u0645\u0632 \u0645\u0646 \u062f\u0639\u0627\u0646\u064a";
    /**
     * LOGOUT and DELETE are drawer labels and also build the titles of their confirmation dialogs,
     * which add one more character.
     */
    static final String LOGOUT = "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c";
    static final String DELETE = "\u062d\u0630\u0641 \u0627\u0644\u062d\u0633\u0627\u0628";
    static final String MENU = "\u0645\u064a\u0646\u064a\u0648 \u0645\u0637\u0639\u0645\u064a";
    /**
     * Replaced before each test and stopped after it, so no app state carries from one test to the
     * next.
     */
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    // ---------------------------------------------------------------- helpers

    /** Signs in as the role chosen before the phone step (the entry screen is issue 6's: the choice is set here) and waits for home. */
    void signIn(String phone, String role) {
        // Launches only when no activity exists, so a caller that already launched keeps its
        // activity and settings.
        if (d.activity == null) d.launch();
        // The role goes on the app and listeners are told before the phone step, because the entry
        // screen's role choice is not driven here.
        d.app().role = role;
        d.app().notifyListeners();
        d.signIn(phone);
        // The drawer button text ☰ is the sign that the signed-in screen is up.
        d.waitForText("\u2630");
        // The drawer's rows (menu, bind, wallet) follow the first state, which comes a poll later.
        if ("restaurant".equals(role)) d.waitUntil("first state", () -> d.app().dispatch.waiting && !d.app().dispatch.pendingReply);
    }

    /** The next browser or share sheet the app started (permission requests passed over), or null. */
    Intent started() {
        // Each call pops the next started activity; those that are neither view nor chooser
        // intents are thrown away, not kept for later calls.
        for (Intent i; (i = shadowOf(d.app()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) || Intent.ACTION_CHOOSER.equals(i.getAction())) return i;
        }
        // Null when the queue runs out without a matching intent, as when a link is refused.
        return null;
    }

    /** The dialogs shown so far with this title. */
    List<AlertDialog> dialogs(String title) {
        List<AlertDialog> out = new ArrayList<>();
        // The shown-dialogs list keeps dialogs after they are dismissed, which lets a test count
        // how often a title appeared.
        for (Dialog x : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so an untitled dialog never
            // matches a real title.
            if (x instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) x).getTitle()))) out.add((AlertDialog) x);
        }
        return out;
    }

    AlertDialog dialog(String title) {
        List<AlertDialog> all = dialogs(title);
        if (all.isEmpty()) throw new AssertionError("no dialog \"" + title + "\"");
        // With several matches the newest wins, e.g. the second bind dialog when bind runs twice
        // in one test.
        return all.get(all.size() - 1);
    }

    /**
     * A null message becomes the string "null", so assertions compare plain strings.
     */
    static String message(AlertDialog a) { return String.valueOf(shadowOf(a).getMessage()); }

    /**
     * Idling after the click lets the button's handler and any posted work run before the caller
     * checks anything.
     */
    void press(AlertDialog a, int which) { a.getButton(which).performClick(); d.idle(); }

    /** Every text the status line shows from now on (a success line may be replaced by the next poll). */
    List<String> statusLine() {
        // Needs the activity's status view, so it must be called after sign-in; texts shown before
        // the call are not recorded.
        List<String> seen = new ArrayList<>();
        ((TextView) d.activity.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // The list is locked here and by its readers because waitUntil lambdas read it while
            // text changes keep arriving.
            public void afterTextChanged(Editable s) { synchronized (seen) { seen.add(s.toString()); } }
        });
        return seen;
    }

    JSONObject seed(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value, e.g. seed("phone", R_PHONE, "menu_enabled", true)
        // puts two keys; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        // Returns the stub's account record, from which tests read the generated referral_code.
        return d.stub.seedAccount(o);
    }

    /**
     * Counts POSTs to a path under /api/boxit, e.g. count("/logout") counts /api/boxit/logout.
     */
    int count(String path) { return d.stub.requests("POST", "/api/boxit" + path).size(); }

    /** Types into the bind dialog and presses "ربط". */
    void bind(String typed) {
        d.drawer(BIND_ROW);
        AlertDialog a = dialog("\u0631\u0628\u0637 \u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629");
        // Every visible EditText in the dialog gets the text; the bind dialog is expected to hold
        // just one.
        for (View v : AppDriver.visible(a.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText(typed);
        press(a, DialogInterface.BUTTON_POSITIVE);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void menuDashboardOpensTheAdminPageInTheBrowser() throws Exception {
        // The account is seeded before sign-in, because the drawer rows follow the first state.
        seed("phone", R_PHONE, "menu_enabled", true);
        signIn(R_PHONE, "restaurant");
        d.drawer(MENU);
        Intent[] seen = new Intent[1];
        // The browser starts only after the link reply arrives, so started() is polled and its
        // intent kept in a one-element array the lambda can write to.
        d.waitUntil("browser", () -> (seen[0] = started()) != null);
        BackendStub.Received call = d.stub.lastRequest("POST", "/api/boxit/menu/link");
        // The link call must carry the current session token.
        assertEquals("Bearer " + d.app().sessionToken, call.header("Authorization"));
        assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
        // The browser opens the service host joined with the relative url from the stub's reply,
        // not a URL the reply supplies whole.
        assertEquals("https://service.example" + call.replyJson().getString("url"), seen[0].getDataString());
    }

    /**
     * The restaurant binds a customer's code typed lower-case and split by a hyphen; the request
     * must still carry the code exactly as seeded, and afterwards the drawer no longer offers the
     * bind row.
     */
    @Test
    public void bindTheReferralCodeOfWhoInvitedMe() throws Exception {
        String code = seed("phone", BackendStub.CUSTOMER_PHONE).getString("referral_code");
        signIn(R_PHONE, "restaurant");
        // Recording starts before bind because the success text may already be replaced by the
        // next poll when the wait checks it.
        List<String> status = statusLine();
        bind(code.substring(0, 4).toLowerCase() + "-" + code.substring(4).toLowerCase());
        d.waitUntil("bound", () -> d.stub.stateOf(R_PHONE).optJSONObject("referral").optBoolean("bound"));
        d.waitUntil("success text", () -> { synchronized (status) { return status.contains("\u0631\u064f\u0628\u0637 \u062d\u0633\u0627\u0628\u0643 \u0628\u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629"); } });
        assertEquals(code, d.stub.lastRequest("POST", "/api/boxit/referral/bind").json().getString("code"));
        d.click("\u2630");
        assertFalse(d.screenText().contains(BIND_ROW));
    }

    /**
     * The top-bar link icon opens a chooser wrapping ACTION_SEND, whose text is a fixed sentence,
     * the code, a newline and the code's referral link.
     */
    @Test
    public void shareMyReferralCodeFromTheTopBar() throws Exception {
        String code = seed("phone", R_PHONE).getString("referral_code");
        signIn(R_PHONE, "restaurant");
        d.click("\ud83d\udd17");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("\u062d\u0645\u0651\u0644 \u062a\u0637\u0628\u064a\u0642 \u0646\u062e\u0644\u0629 \u0648\u0633\u062c\u0651\u0644 \u0628\u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629 "
                + code + "\nhttps://refapp.example/j/ref/r/" + code, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The account dialog's message must begin with the name line and a phone line showing an
     * ellipsis and only the last four digits; the terms message starts with a bullet; privacy
     * opens a fixed URL.
     */
    @Test
    public void accountInformationTermsAndPrivacy() throws Exception {
        signIn(R_PHONE, "restaurant");
        d.drawer("\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0647\u0627\u062a\u0641");
        String account = message(dialog("\u0627\u0644\u062d\u0633\u0627\u0628"));
        // For a phone ending in 1234, the second line reads as its label followed by "…1234".
        assertTrue(account, account.startsWith("\u0627\u0644\u0627\u0633\u0645: \u0645\u0637\u0639\u0645 \u0627\u0644\u0634\u0627\u0645\n"
                + "\u0627\u0644\u0647\u0627\u062a\u0641: \u2026" + R_PHONE.substring(R_PHONE.length() - 4) + "\n"));
        d.drawer("\u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0627\u0644\u0623\u062d\u0643\u0627\u0645");
        assertTrue(message(dialog("\u0627\u0644\u0634\u0631\u0648\u0637 \u0648\u0627\u0644\u0623\u062d\u0643\u0627\u0645")).startsWith("\u2022"));
        d.drawer("\u0633\u064a\u0627\u0633\u0629 \u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629");
        assertEquals("https://app-host.example/selvalor/privacy.html", started().getDataString());
    }

    /**
     * Confirming deletion signs out, sends exactly one delete request and leaves the reply's
     * message in the newest dialog.
     */
    @Test
    public void deleteMyAccount() throws Exception {
        signIn(R_PHONE, "restaurant");
        d.drawer(DELETE);
        press(dialog(DELETE + "\u061f"), DialogInterface.BUTTON_POSITIVE);
        d.waitForScreen("entry");
        assertFalse(d.app().hasSession());
        assertEquals(1, count("/account/delete-request"));
        // The dialog shown after returning to the entry screen must echo the message from the
        // stub's reply.
        assertEquals(d.stub.lastRequest("POST", "/api/boxit/account/delete-request").replyJson().getString("message"),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /**
     * Logout returns to the entry screen, sends one logout call with the old token and leaves no
     * session.
     */
    @Test
    public void logOut() throws Exception {
        signIn(R_PHONE, "restaurant");
        // Captured first because logout clears sessionToken, while the request must still carry
        // the old value.
        String token = d.app().sessionToken;
        d.drawer(LOGOUT);
        press(dialog(LOGOUT + "\u061f"), DialogInterface.BUTTON_POSITIVE);
        d.waitForScreen("entry");
        // The logout POST may land after the screen change, so it is waited for rather than
        // checked at once.
        d.waitUntil("logout call", () -> count("/logout") == 1);
        assertEquals("Bearer " + token, d.stub.lastRequest("POST", "/api/boxit/logout").header("Authorization"));
        assertFalse(d.app().hasSession());
    }

    /**
     * Delegate and customer screens each open their own web app in the browser; the delegate signs
     * out with a button on its screen, without a confirmation dialog.
     */
    @Test
    public void delegateAndCustomerOpenTheirWebApps() throws Exception {
        signIn(BackendStub.DELEGATE_PHONE, "delegate");
        assertEquals("delegate", d.app().currentScreen());
        d.click("\u0627\u0641\u062a\u062d \u0645\u0646\u062f\u0648\u0628 \u0648\u0645\u0636\u0629 \u0628\u0643\u0627\u0634 \u0628\u0627\u0643");
        assertEquals("https://wallet.example/cb/#/selvalor-delegate", started().getDataString());
        d.click(LOGOUT);
        d.waitForScreen("entry");
        // Both sign-ins ask for codes, so the main looper's clock is moved past that wait between
        // them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));   // the resend wait after the last code
        signIn(BackendStub.CUSTOMER_PHONE, "customer");
        assertEquals("customer", d.app().currentScreen());
        d.click("\u0627\u0641\u062a\u062d \u0643\u0627\u0634 \u0628\u0627\u0643");
        assertEquals("https://app.example/cb/", started().getDataString());
    }

    /**
     * A setup-required account sees the welcome dialog; closing from the open pill and an approved
     * decision in the stub show the closure dialog. Two further polls must not show either dialog
     * again.
     */
    @Test
    public void welcomeAndClosureDecisionDialogsShowOnce() throws Exception {
        d.stub.setSetting("poll_after", 3);
        d.stub.setSetting("store_location_mode", "device_auto");
        seed("phone", R_PHONE, "setup_required", true);
        signIn(R_PHONE, "restaurant");
        String welcome = "\u0623\u0647\u0644\u0627 \u0641\u064a\u0643 \ud83d\udc4b";
        d.waitUntil("welcome", () -> !dialogs(welcome).isEmpty());
        assertEquals("\u062b\u0628\u0651\u062a \u0645\u0648\u0642\u0639 \u0645\u0637\u0639\u0645\u0643 \u0645\u0646 \u0634\u0627\u0634\u0629 \u0627\u0644\u0645\u0648\u0642\u0639", message(dialog(welcome)));
        press(dialog(welcome), DialogInterface.BUTTON_POSITIVE);
        d.click("\ud83d\udfe2");                       // the open/closed pill: ask to close now
        d.waitUntil("close request", () -> count("/restaurant/close-requests") == 1);
        d.stub.decideCloseRequest(R_PHONE, true, "\u062a\u0645\u0627\u0645");
        String closure = "\u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0645\u0637\u0639\u0645";
        d.waitUntil("decision", () -> !dialogs(closure).isEmpty());
        assertTrue(message(dialog(closure)), message(dialog(closure)).startsWith("\u2705"));
        press(dialog(closure), DialogInterface.BUTTON_POSITIVE);
        // Taking the poll count now means the wait below needs two new polls, giving any repeat of
        // either dialog time to appear.
        int polls = d.stub.requests("GET", "/api/boxit/state").size();
        d.waitUntil("two more polls", () -> d.stub.requests("GET", "/api/boxit/state").size() >= polls + 2);
        assertEquals(1, dialogs(welcome).size());
        assertEquals(1, dialogs(closure).size());
    }

    /**
     * The night qualifier selects the dark theme and its window background; switching to notnight
     * and recreating selects the light one.
     */
    @Test
    public void themeFollowsTheSystemNightMode() {
        RuntimeEnvironment.setQualifiers("+night");
        d.launch();
        assertTrue(Styles.style == ColorTheme.DARK_THEME);
        assertEquals(0xFF1C1418, ((ColorDrawable) d.activity.getWindow().getDecorView().getBackground()).getColor());
        RuntimeEnvironment.setQualifiers("+notnight");
        // recreate builds a new activity instance, so d.activity is refreshed and the looper idled
        // before the checks.
        d.controller.recreate();
        d.activity = d.controller.get();
        d.idle();
        assertTrue(Styles.style == ColorTheme.LIGHT_THEME);
        assertEquals(0xFFFFF8F2, ((ColorDrawable) d.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    /**
     * A token stored in the APK's signing block is read on start, shown in the onboarding referral
     * field and sent with the OTP check.
     */
    @Test
    public void installReferralFromTheSigningBlockIsSentAtSignUp() throws Exception {
        String inviter = seed("phone", R_PHONE).getString("referral_code");
        // The token joins a prefix, the inviter's code and a 22-letter tail with colons.
        String token = "JRF1:" + inviter + ":abcdefghijklmnopqrstuv";
        File apk = File.createTempFile("stamped", ".apk");
        Files.write(apk.toPath(), stampedApk(token));
        // The temporary APK is removed when the JVM exits.
        apk.deleteOnExit();
        BoxitApp app = d.app();
        // The first start ran its own check; waiting for it keeps that check from racing the
        // restart below.
        d.waitUntil("the test start's own check", () -> "1".equals(app.api.getPref("referral_checked")));
        app.api.setPref("referral_checked", "");            // then start again as a freshly installed stamped app
        // Pointing sourceDir at the stamped file and rerunning onCreate lets the new check find
        // the token there.
        app.getApplicationInfo().sourceDir = apk.getPath();
        app.onCreate();
        d.waitUntil("referral read", () -> token.equals(app.api.getPref("referral_embedded")));
        assertEquals("1", app.api.getPref("referral_checked"));
        String phone = "+963944000009";
        d.launch();
        // The delegate role leads through the login_location and onboarding screens checked below.
        app.role = "delegate";
        app.notifyListeners();
        d.waitForScreen("login_location");
        d.click("\u0627\u0644\u062a\u0627\u0644\u064a");
        d.waitForScreen("onboarding");
        assertTrue(d.screenText(), d.screenText().contains(inviter));   // the referral field shows the stamped code
        d.type(R.id.phone, phone);
        d.click("\u0623\u0631\u0633\u0644 \u0631\u0645\u0632 \u0627\u0644\u062a\u062d\u0642\u0642");
        d.waitForScreen("otp");
        ((EditText) d.activity.findViewById(R.id.otp)).setText(d.stub.lastCode(phone));
        d.waitForScreen("signup_name");
        // The verify call carries the whole token, not only the inviter's code.
        assertEquals(token, d.stub.lastRequest("POST", "/api/boxit/otp/verify").json().getString("referral"));
        d.type(R.id.restaurant_name, "\u0633\u0627\u0645\u0631 \u0639\u0644\u064a");
        d.click("\u062a\u0633\u062c\u064a\u0644");
        d.waitUntil("signed up", () -> d.app().hasSession());
        // After signup the stub has bound the new account to the inviter.
        assertTrue(d.stub.stateOf(phone).getJSONObject("referral").getBoolean("bound"));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void onlyAllowListedLinksOpen() {
        // the menu reply must be the admin entry path with 48 lower-case hex digits, never a URL of its own
        String hex = "0123456789abcdef0123456789abcdef0123456789abcdef";
        // A path with exactly 48 lower-case hex digits (three copies of the 16 digits) is accepted
        // and joined to the base.
        assertEquals("https://service.example/m-admin/enter?t=" + hex, UrlRules.buildAllowedUrl("https://service.example", "/m-admin/enter?t=" + hex));
        // An absolute URL on another host is refused even though its path matches.
        assertNull(UrlRules.buildAllowedUrl("https://service.example", "https://evil.example/m-admin/enter?t=" + hex));
        // 47 digits is one short, so the result is null.
        assertNull(UrlRules.buildAllowedUrl("https://service.example", "/m-admin/enter?t=" + hex.substring(1)));
        assertNull(UrlRules.buildAllowedUrl("https://service.example", ""));
        // A base that carries its own path is refused.
        assertNull(UrlRules.buildAllowedUrl("https://app.example/x", "/cb/"));
        // A ref of eight characters passes; the next line's seven does not.
        assertEquals("https://app.example/cb/?ref=ABCD2345", UrlRules.buildAllowedUrl("https://app.example", "/cb/?ref=ABCD2345"));
        assertNull(UrlRules.buildAllowedUrl("https://app.example", "/cb/?ref=ABCD234"));
    }

    /**
     * A malformed code is refused without any request. A well-formed code that the server refuses
     * shows the server's text, keeps the error flag on and leaves the bind row in the drawer.
     */
    @Test
    public void bindRefusesBadCodesLocallyAndShowsTheServersRefusal() throws Exception {
        String own = seed("phone", R_PHONE).getString("referral_code");
        signIn(R_PHONE, "restaurant");
        // Five characters fail the local check: error flag set, message shown, no bind call made.
        bind("ABC12");
        assertTrue(d.app().isError);
        d.waitForText("\u0631\u0645\u0632 \u0627\u0644\u0625\u062d\u0627\u0644\u0629 \u0668 \u0645\u062d\u0627\u0631\u0641");
        assertEquals(0, count("/referral/bind"));
        bind("https://refapp.example/j/ref/r/" + own);        // the link form of my own code
        d.waitForText("\u0645\u0627 \u0641\u064a\u0643 \u062a\u0631\u0628\u0637 \u062d\u0633\u0627\u0628\u0643 \u0628\u0643\u0648\u062f\u0643");
        // The link form is cut down to the bare code before it is sent.
        assertEquals(own, d.stub.lastRequest("POST", "/api/boxit/referral/bind").json().getString("code"));
        assertTrue(d.app().isError);
        d.click("\u2630");
        assertTrue(d.screenText().contains(BIND_ROW));
    }

    /**
     * With referral_enabled false, neither the top-bar link icon nor the bind row is shown.
     */
    @Test
    public void referralProgramOffHidesShareAndBind() throws Exception {
        d.stub.setSetting("referral_enabled", false);
        signIn(R_PHONE, "restaurant");
        assertFalse(d.screenText().contains("\ud83d\udd17"));
        d.click("\u2630");
        assertFalse(d.screenText().contains(BIND_ROW));
    }

    @Test
    public void withoutTheServerMenuAndDeleteSayWhyAndLogoutStillSignsOut() throws Exception {
        seed("phone", R_PHONE, "menu_enabled", true);
        signIn(R_PHONE, "restaurant");
        // Stopping the stub makes every later request fail.
        d.stub.stop();
        String offline = "\u0644\u0627 \u0627\u062a\u0635\u0627\u0644 \u2014 \u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u062d\u0627\u0644\u0629";
        d.drawer(MENU);
        d.waitForText(offline);
        assertTrue(d.app().isError);
        // A failed menu link launches no browser.
        assertNull(started());
        d.drawer(DELETE);
        press(dialog(DELETE + "\u061f"), DialogInterface.BUTTON_POSITIVE);
        d.waitUntil("failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && offline.equals(message((AlertDialog) ShadowDialog.getLatestDialog())));
        // A failed delete keeps the session.
        assertTrue(d.app().hasSession());
        // Dismissed before the drawer is opened again.
        ShadowDialog.getLatestDialog().dismiss();
        d.drawer(LOGOUT);
        // Logout still signs out locally and empties the stored session even though its request
        // cannot reach the server.
        press(dialog(LOGOUT + "\u061f"), DialogInterface.BUTTON_POSITIVE);
        d.waitForScreen("entry");
        assertFalse(d.app().hasSession());
        assertEquals("", d.app().api.getPref("session"));
    }

    // ---------------------------------------------------------------- an APK carrying a JRF1 pair in its signing block

    static byte[] stampedApk(String token) {
        byte[] value = token.getBytes(StandardCharsets.UTF_8);
        // One ID-value pair: a little-endian uint64 counting the 4-byte ID and the value but not
        // itself, then the ID, then the UTF-8 token. For a 40-byte token the pair is 52 bytes with
        // a length of 44.
        ByteBuffer pair = le(8 + 4 + value.length).putLong(4 + value.length).putInt(0x4a524631).put(value);
        // The block size counts the pairs plus the closing size field (8 bytes) and the 16-byte
        // magic, but not the leading size field: 52 + 24 = 76 in that example.
        long blockSize = pair.capacity() + 24;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 32 zero bytes come before the block, so it does not start at offset 0.
        out.writeBytes(new byte[32]);
        // Signing block layout: size, pairs, the same size again, then the magic string.
        out.writeBytes(le(8).putLong(blockSize).array());
        out.writeBytes(pair.array());
        out.writeBytes(le(8).putLong(blockSize).array());
        out.writeBytes("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The central directory offset falls right after the magic; readers find the block by
        // looking back from it. The directory itself is empty.
        int cd = out.size();
        // 22-byte end-of-central-directory record: signature, two zero disk numbers written as one
        // int, zero entry counts, zero directory size, the offset cd and a zero comment length. In
        // the example cd is 116 and the file is 138 bytes.
        out.writeBytes(le(22).putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(cd).putShort((short) 0).array());
        return out.toByteArray();
    }

    /**
     * APK signing block and ZIP fields are little-endian, while ByteBuffer defaults to big-endian.
     */
    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }
}
