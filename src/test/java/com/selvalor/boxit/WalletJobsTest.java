/*
 * Tests the wallet screens end to end under Robolectric against the stubbed backend: opening the
 * wallet, receiving by QR, scanning or pasting a recipient code, and sending points with an
 * idempotency key. It also covers pay links arriving as intents, the cash-out notice, the
 * pay-delivery switch, and their refusals. Each test signs in through AppDriver, clicks by visible
 * text and waits for text or screen names. Camera scanning is simulated: haveCamera registers a
 * rear camera, showToCamera renders a QR with the app's encoder into a luminance frame, and the
 * StandInCamera shadow hands that frame to ImageReader.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import app.ui.CameraPreview;
import app.util.AppUtils;
import app.util.BitWriter;

import boxit.stub.BackendStub;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Wallet jobs (issue 10): open, receive, scan, send, pay link, cash-out, pay delivery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalletJobsTest.StandInCamera.class)
public class WalletJobsTest {
    /**
     * Texts located by exact content: WALLET is the drawer entry, and the next six are buttons
     * clicked on the wallet and send screens.
     */
    static final String WALLET = "\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u0648 QR";
    static final String RECEIVE = "\u0627\u0633\u062a\u0644\u0627\u0645 (\u0631\u0645\u0632 QR)";
    static final String SCAN = "\u0645\u0633\u062d \u0648\u062a\u062d\u0648\u064a\u0644 (QR)";
    static final String PASTE = "\u0627\u0644\u0635\u0642 \u0631\u0645\u0632 \u0627\u0644\u0645\u0633\u062a\u0644\u0645";
    static final String VERIFY = "\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0633\u062a\u0644\u0645";
    static final String CONFIRM = "\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062a\u062d\u0648\u064a\u0644";
    static final String RETRY = "\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u2014 \u062a\u062d\u0648\u064a\u0644 \u0644\u0645 \u064a\u062a\u0623\u0643\u062f";
    /**
     * RECIPIENT prefixes the resolved recipient's name once a code or link is verified.
     * CUSTOMER_NAME is the name customer() seeds for the customer account.
     */
    static final String RECIPIENT = "\u0627\u0644\u0645\u0633\u062a\u0644\u0645: ";
    static final String CUSTOMER_NAME = "\u0623\u062d\u0645\u062f";

    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    /**
     * The frame field is static, so it is cleared after each test to keep one test's QR from
     * feeding the next.
     */
    @After public void tearDown() { d.stop(); StandInCamera.frame = null; }

    // ---------------------------------------------------------------- jobs

    @Test
    public void opensTheWalletFromTheDrawerAndBackReturnsToMain() {
        signIn(BackendStub.RESTAURANT_PHONE);
        d.drawer(WALLET);
        // Awaits the ledger line with +50,000 and the balance after it, the restaurant's starting
        // balance that the send tests count down from.
        d.waitForText("\u0634\u062d\u0646 \u0631\u0635\u064a\u062f\n+50,000 \u2014 \u0627\u0644\u0631\u0635\u064a\u062f \u0628\u0639\u062f\u0647 50,000");
        d.find("\u0627\u0644\u0631\u0635\u064a\u062f: 50,000 \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643");
        assertEquals("wallet", d.app().currentScreen());
        // Opening the wallet costs exactly one wallet fetch.
        assertEquals(1, d.stub.requests("GET", "/api/boxit/wallet").size());
        d.back();
        assertEquals("main", d.app().currentScreen());
        // Back from the wallet lands on main with composeMode reset to empty.
        assertEquals("", d.app().composeMode);
    }

    @Test
    public void receiveShowsMyPermanentQrAtFullBrightnessAndCopiesTheCode() {
        // seedAccount returns the account record. Its pay_address is the code the receive screen
        // must show.
        String code = d.stub.seedAccount(new JSONObject(java.util.Map.of("phone", BackendStub.RESTAURANT_PHONE))).optString("pay_address");
        signIn(BackendStub.RESTAURANT_PHONE);
        openWallet();
        d.click(RECEIVE);
        d.waitForText(code);
        assertEquals("receive", d.app().currentScreen());
        // The QR on screen must equal, module for module, the app's own encoding of the pay URL
        // built from that code.
        assertTrue(Arrays.deepEquals((boolean[][]) AppUtils.encodeQrCode("https://pay-host.example/j/pay/" + code).buffer,
                (boolean[][]) d.activity.qrView.board.buffer));
        // Receive forces full window brightness, compared with zero tolerance.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, d.activity.getWindow().getAttributes().screenBrightness, 0f);
        d.click("\u0646\u0633\u062e \u0627\u0644\u0631\u0645\u0632");
        ClipboardManager clip = (ClipboardManager) d.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("\u0646\u064f\u0633\u062e \u0627\u0644\u0631\u0645\u0632 \u2705", ShadowToast.getTextOfLatestToast());
        d.back();
        assertEquals("wallet", d.app().currentScreen());
        d.waitUntil("the wallet loaded", () -> !d.app().busy);
        // Back to main, so the drawer's own receive entry can be tried next.
        d.back();
        // the drawer's receive tool opens the same code
        d.drawer("\u0627\u0633\u062a\u0644\u0627\u0645");
        d.waitForText(code);
        assertEquals("receive", d.app().currentScreen());
        // Two my-code fetches, one for each opening of the receive screen.
        assertEquals(2, d.stub.requests("GET", "/api/boxit/wallet/my-code").size());
    }

    @Test
    public void scansARecipientsQrWithTheCameraAndOpensTheSendForm() {
        JSONObject customer = customer();
        signIn(BackendStub.RESTAURANT_PHONE);
        haveCamera(true);
        openWallet();
        d.click(SCAN);
        d.waitForScreen("scan");
        // The camera sees a pay URL for the customer; success is the recipient line naming them.
        CameraPreview cam = showToCamera("https://pay-host.example/j/pay/" + customer.optString("pay_address"), RECIPIENT + CUSTOMER_NAME);
        // A hit must fire haptic feedback with constant 3 and stop the camera before the send
        // screen opens.
        assertEquals(3, shadowOf(cam).lastHapticFeedbackPerformed());
        assertFalse(cam.running);
        assertEquals("send", d.app().currentScreen());
        // The resolve payload is the bare pay_address, not the whole scanned URL.
        assertEquals(customer.optString("pay_address"),
                d.stub.lastRequest("POST", "/api/boxit/wallet/resolve").json().optString("payload"));
    }

    @Test
    public void sendsPointsToATypedCodeWithAnIdempotencyKey() {
        JSONObject customer = customer();
        signIn(BackendStub.RESTAURANT_PHONE);
        haveCamera(true);
        openWallet();
        d.click(SCAN);
        d.waitForScreen("scan");
        d.click(PASTE);
        assertEquals("send", d.app().currentScreen());
        String shortCode = customer.optString("short_code");
        // Types the short code with a hyphen after four characters. The resolve request must carry
        // it without the hyphen.
        d.activity.recipientCodeInput.setText(shortCode.substring(0, 4) + "-" + shortCode.substring(4));
        d.click(VERIFY);
        d.waitForText(RECIPIENT + CUSTOMER_NAME + " (\u0632\u0628\u0648\u0646)");
        assertEquals(shortCode, d.stub.lastRequest("POST", "/api/boxit/wallet/resolve").json().optString("short_code"));
        d.activity.pointsInput.setText("1500");
        d.activity.sendNoteInput.setText("\u0623\u062c\u0627\u0631");
        d.click(CONFIRM);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog must begin with the amount written as 1,500 and the recipient's
        // name.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
                "\u062a\u062d\u0648\u064a\u0644 1,500 \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643 \u0625\u0644\u0649 " + CUSTOMER_NAME));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("\u062a\u0645 \u062a\u062d\u0648\u064a\u0644 1,500 \u0625\u0644\u0649 " + CUSTOMER_NAME);
        assertEquals("wallet", d.app().currentScreen());
        BackendStub.Received sent = d.stub.lastRequest("POST", "/api/boxit/wallet/transfers");
        // A version-4 UUID in lower-case hex, matched by pattern.
        assertTrue(sent.header("Idempotency-Key").matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        JSONObject body = sent.json();
        assertEquals("code", body.optString("via"));
        assertEquals(1500, body.optLong("amount"));
        assertEquals("\u0623\u062c\u0627\u0631", body.optString("note"));
        // 50,000 - 1,500 leaves the restaurant 48,500. The customer ends at 21,500, so the stub
        // started it at 20,000.
        assertEquals(48500, d.stub.balance(BackendStub.RESTAURANT_PHONE));
        assertEquals(21500, d.stub.balance(BackendStub.CUSTOMER_PHONE));
        d.waitForText("-1,500 \u2014 \u0627\u0644\u0631\u0635\u064a\u062f \u0628\u0639\u062f\u0647 48,500");
        // A confirmed transfer leaves no stored transfer behind.
        assertEquals("", storedKey());
    }

    @Test
    public void aPayLinkFromOutsideStartsASendToItsRecipient() {
        JSONObject customer = customer();
        signIn(BackendStub.RESTAURANT_PHONE);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay-host.example/j/pay/" + customer.optString("pay_token")));
        // The manifest must route the pay-host link to MainActivity. newIntent then hands it to
        // the running activity.
        assertEquals(MainActivity.class.getName(),
                d.activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        d.controller.newIntent(link);
        d.waitForText(RECIPIENT + CUSTOMER_NAME);
        assertEquals("send", d.app().currentScreen());
        // A link sends its pay_token, not a pay_address, as the resolve payload.
        assertEquals(customer.optString("pay_token"),
                d.stub.lastRequest("POST", "/api/boxit/wallet/resolve").json().optString("payload"));
    }

    @Test
    public void cashOutToolExplainsThatTheAdminPaysOut() {
        signIn(BackendStub.RESTAURANT_PHONE);
        d.drawer("\u0633\u062d\u0628");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u0633\u062d\u0628 \u0627\u0644\u0631\u0635\u064a\u062f", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\u0639\u0646 \u0637\u0631\u064a\u0642 \u0627\u0644\u0625\u062f\u0627\u0631\u0629"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        // The positive button only dismisses the notice.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payDeliverySwitchPostsTheChoiceAndShowsItsState() {
        signIn(BackendStub.RESTAURANT_PHONE);
        // Opens the side drawer by its menu glyph. The switch starts off and enabled.
        d.click("\u2630");
        Switch toggle = deliverySwitch();
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        ((View) toggle.getParent()).performClick();
        d.waitForText("\ud83c\udf81 \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062c\u0627\u064a\u0629 \u062a\u0648\u0635\u064a\u0644\u0647\u0627 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643");
        assertTrue(d.stub.lastRequest("POST", "/api/boxit/pay-delivery").json().optBoolean("on"));
        // The stub's stored account state confirms the change, not only the request body.
        assertTrue(d.stub.stateOf(BackendStub.RESTAURANT_PHONE).optJSONObject("pay_delivery").optBoolean("on"));
        assertTrue(deliverySwitch().isChecked());
        AppDriver.find(d.activity.sideDrawer, "\u064a\u064f\u062d\u062c\u0632 3,000 \u0646\u0642\u0627\u0637 \u0643\u0627\u0634 \u0628\u0627\u0643 \u0644\u0643\u0644 \u0637\u0644\u0628");
        // setChecked alone must post the choice, so the app reacts to programmatic changes as well
        // as taps.
        deliverySwitch().setChecked(false);
        d.waitForText("\u0627\u0644\u062a\u0648\u0635\u064a\u0644 \u0631\u062c\u0639 \u0639\u0644\u0649 \u0627\u0644\u0632\u0628\u0648\u0646");
        assertFalse(d.stub.lastRequest("POST", "/api/boxit/pay-delivery").json().optBoolean("on"));
        assertFalse(d.stub.stateOf(BackendStub.RESTAURANT_PHONE).optJSONObject("pay_delivery").optBoolean("on"));
        // a refusal keeps the state and shows the server's reason
        d.stub.seedAccount(new JSONObject(java.util.Map.of("phone", BackendStub.RESTAURANT_PHONE, "wallet_enabled", false)));
        deliverySwitch().setChecked(true);
        d.waitForText("\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u063a\u064a\u0631 \u0645\u0641\u0639\u0651\u0644\u0629 \u0644\u062d\u0633\u0627\u0628\u0643");
        assertEquals(403, d.stub.lastRequest("POST", "/api/boxit/pay-delivery").status());
        assertFalse(d.app().walletOn || d.app().payDeliveryBusy);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void aTransferLeftUnconfirmedIsRetriedWithTheSameKeyAndARefusedOneIsDropped() {
        JSONObject customer = customer();
        signIn(BackendStub.RESTAURANT_PHONE);
        // Keeps the real backend address so it can be restored after the forced failures.
        String backend = System.getProperty("boxit.backend");
        payLink(customer);
        // Points the app at local port 1, where no answer comes, so the transfer stays unconfirmed
        // and its key stays stored.
        System.setProperty("boxit.backend", "https://localhost:1");
        send("1500");
        String unconfirmed = "\u0644\u0645 \u064a\u062a\u0623\u0643\u062f \u0627\u0644\u062a\u062d\u0648\u064a\u0644";
        d.waitForText(unconfirmed);
        String key = storedKey();
        // The stored key is a 36-character UUID, later expected as the Idempotency-Key.
        assertEquals(36, key.length());
        d.back(); // the wallet resumes the stored transfer, which fails again
        d.waitUntil("second failure", () -> !d.app().busy && d.screenText().contains(unconfirmed));
        System.setProperty("boxit.backend", backend);
        // Neither failed attempt reached the stub.
        assertNull(d.stub.lastRequest("POST", "/api/boxit/wallet/transfers"));
        d.click(RETRY);
        d.waitForText("\u062a\u0645 \u062a\u062d\u0648\u064a\u0644 1,500");
        // The retry reuses the stored key, and the balance drops by 1,500 once: 50,000 to 48,500.
        assertEquals(key, d.stub.lastRequest("POST", "/api/boxit/wallet/transfers").header("Idempotency-Key"));
        assertEquals(48500, d.stub.balance(BackendStub.RESTAURANT_PHONE));
        d.waitUntil("wallet reloaded", () -> !d.app().busy);
        assertEquals(View.GONE, d.activity.retryTransferButton.getVisibility());
        // a definite refusal (409, more than the balance) drops the stored transfer
        payLink(customer);
        // 100,000 exceeds the 48,500 left. The 409 reply clears the stored key and leaves the
        // balance as it was.
        send("100000");
        d.waitForText("\u0631\u0635\u064a\u062f\u0643 \u0645\u0627 \u0628\u064a\u0643\u0641\u064a");
        assertEquals(409, d.stub.lastRequest("POST", "/api/boxit/wallet/transfers").status());
        assertEquals("", storedKey());
        assertEquals(48500, d.stub.balance(BackendStub.RESTAURANT_PHONE));
    }

    @Test
    public void theSendFormRefusesBadCodesUnknownRecipientsAndAmountsOutOfRange() {
        JSONObject customer = customer();
        signIn(BackendStub.RESTAURANT_PHONE);
        openWallet();
        d.click(SCAN); // no camera on this device: straight to the paste form
        d.waitForText("\u0645\u0627 \u0641\u064a \u0643\u0627\u0645\u064a\u0631\u0627 \u0645\u062a\u0627\u062d\u0629");
        assertEquals("send", d.app().currentScreen());
        // abc is refused before any network call: no resolve request reaches the stub.
        verify("abc");
        d.waitForText("\u0627\u0644\u0635\u0642 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0633\u062a\u0644\u0645 \u0643\u0627\u0645\u0644");
        assertNull(d.stub.lastRequest("POST", "/api/boxit/wallet/resolve"));
        // A well-formed but unknown code reaches the stub, gets 404, and the form stays on send.
        verify("9999 9999");
        d.waitForText("\u0645\u0627 \u0644\u0642\u064a\u0646\u0627 \u0635\u0627\u062d\u0628 \u0647\u0627\u0644\u0631\u0645\u0632");
        assertEquals(404, d.stub.lastRequest("POST", "/api/boxit/wallet/resolve").status());
        assertEquals("send", d.app().currentScreen());
        verify(customer.optString("short_code"));
        d.waitForText(RECIPIENT + CUSTOMER_NAME);
        // 0 and 99 fall below 100, and 1000001 is above 1,000,000, the bounds shown in the range
        // message. Each is refused without a dialog or a transfer.
        for (String amount : new String[] {"0", "99", "1000001"}) {
            d.activity.pointsInput.setText(amount);
            d.click(CONFIRM);
            d.find("\u0645\u0646 100 \u0625\u0644\u0649 1,000,000");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(d.stub.lastRequest("POST", "/api/boxit/wallet/transfers"));
    }

    @Test
    public void theScannerFallsBackToPastingWithoutPermissionAndRefusesOtherCodes() {
        signIn(BackendStub.RESTAURANT_PHONE);
        // The device has a camera but no permission, so opening the scanner must request CAMERA
        // with request code 43.
        haveCamera(false);
        d.drawer("\u0645\u0633\u062d \u0648\u062a\u062d\u0648\u064a\u0644");
        assertEquals(Manifest.permission.CAMERA, shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(43, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        // Calls the activity's permission callback directly. A denial falls back to the send form.
        d.activity.onRequestPermissionsResult(43, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        d.idle();
        assertEquals("send", d.app().currentScreen());
        d.find("\u0628\u062f\u0648\u0646 \u0625\u0630\u0646 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627");
        shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After granting the permission, repeating the callback with a grant opens the scanner.
        d.activity.onRequestPermissionsResult(43, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        d.waitForScreen("scan");
        // A URL that is not a pay link shows a refusal, stays on scan and sends no resolve
        // request.
        showToCamera("https://example.com/menu", "\u0647\u0630\u0627 \u0644\u064a\u0633 \u0631\u0645\u0632 \u062f\u0641\u0639");
        assertEquals("scan", d.app().currentScreen());
        assertNull(d.stub.lastRequest("POST", "/api/boxit/wallet/resolve"));
        d.back();
        assertEquals("wallet", d.app().currentScreen());
    }

    @Test
    public void anEmptyLedgerSaysSoAndARefusedWalletCloses() {
        String phone = "+963944000004";
        // A new restaurant account whose ledger is empty.
        d.stub.seedAccount(phone, "restaurant", "\u0645\u0637\u0639\u0645 \u062c\u062f\u064a\u062f");
        d.launch();
        // Before sign-in, both an unknown token and a valid one must leave a message on the app,
        // checked by exact text and by prefix respectively.
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay-host.example/j/pay/nope")));
        assertEquals("\u0631\u0627\u0628\u0637 \u0627\u0644\u062f\u0641\u0639 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d", d.app().message);
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay-host.example/j/pay/" + customer().optString("pay_token"))));
        assertTrue(d.app().message.startsWith("\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0623\u0648\u0644\u0627\u064b"));
        signIn(phone);
        openWallet();
        d.waitForText("\u0644\u0627 \u062d\u0631\u0643\u0627\u062a \u0628\u0639\u062f");
        assertEquals("wallet", d.app().currentScreen());
        // Disabling the wallet on the stub makes the receive request fail. The app returns to main
        // with walletEnabled false.
        d.stub.seedAccount(new JSONObject(java.util.Map.of("phone", phone, "wallet_enabled", false)));
        d.click(RECEIVE);
        d.waitForText("\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u063a\u064a\u0631 \u0645\u0641\u0639\u0651\u0644\u0629 \u0644\u062d\u0633\u0627\u0628\u0643");
        assertEquals("main", d.app().currentScreen());
        assertFalse(d.app().walletEnabled);
    }

    // ---------------------------------------------------------------- helpers

    JSONObject customer() { return d.stub.seedAccount(BackendStub.CUSTOMER_PHONE, "customer", CUSTOMER_NAME); }

    Switch deliverySwitch() {
        // Returns the first visible Switch in the side drawer and fails the test if there is none.
        for (View v : AppDriver.visible(d.activity.sideDrawer)) if (v instanceof Switch) return (Switch) v;
        throw new AssertionError("no pay-delivery switch in the drawer");
    }

    /** The id of the transfer stored on the device (wallet_intent), "" when none. */
    String storedKey() {
        String[] parts = d.app().intentStore.getWalletIntentParts();
        // A stored transfer splits into five parts, the first being its key. Any other count is
        // taken as none stored.
        return parts.length == 5 ? parts[0] : "";
    }

    void payLink(JSONObject recipient) {
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pay-host.example/j/pay/" + recipient.optString("pay_token"))));
        // Waits only for the recipient prefix, so any resolved name satisfies it.
        d.waitForText(RECIPIENT);
    }

    /** Types the points and confirms them in the dialog. */
    void send(String points) {
        d.activity.pointsInput.setText(points);
        d.click(CONFIRM);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
    }

    void verify(String code) {
        d.activity.recipientCodeInput.setText(code);
        d.click(VERIFY);
    }

    void signIn(String phone) {
        d.signIn(phone);
        // The menu icon becoming visible marks the signed-in screen.
        d.waitUntil("the signed-in screen", () -> d.activity.menuIcon.getVisibility() == View.VISIBLE);
    }

    void openWallet() {
        d.drawer(WALLET);
        // Waits for both the wallet screen and the end of its load, so later clicks meet a filled
        // screen.
        d.waitUntil("the wallet loaded", () -> "wallet".equals(d.app().currentScreen()) && !d.app().busy);
    }

    void haveCamera(boolean granted) {
        // The camera feature is declared either way; only the permission depends on granted.
        shadowOf(d.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        if (granted) shadowOf(d.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(rear).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Offers a W x H size for YUV_420_888 and as a default output, registered as camera "0"
        // facing back.
        shadowOf(rear).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(W, H)).addOutputSize(new Size(W, H)).build());
        shadowOf((CameraManager) d.activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", rear);
    }

    /**
     * Frame size shared by the camera's stream configuration, luma and Frame.
     */
    static final int W = 640, H = 480;

    /**
     * Holds a QR, drawn by the app's own encoder, in front of the rear camera: the texture view
     * reports its surface, then the camera streams luminance frames into the app's ImageReader
     * until the screen shows the awaited text.
     */
    CameraPreview showToCamera(String content, String awaited) {
        CameraPreview cam = d.activity.cameraView;
        // The scan screen starts the camera. The test then supplies the surface texture a
        // TextureView would report.
        d.waitUntil("camera running", () -> cam.running);
        SurfaceTexture texture = new SurfaceTexture(false);
        cam.textureView.setSurfaceTexture(texture);
        cam.onSurfaceTextureAvailable(texture, W, H);
        d.waitUntil("capture session", () -> cam.captureSession != null);
        // The frame is set before any image is requested, so each acquireLatestImage returns this
        // QR.
        StandInCamera.frame = luma(AppUtils.encodeQrCode(content));
        ImageReader reader = cam.imageReader;
        // Texts from the status view, searched for the awaited text alongside the current screen
        // text.
        java.util.List<String> shown = AppDriver.shown(d.activity.statusView);
        d.waitUntil("\"" + awaited + "\" after a frame", () -> {
            if (d.screenText().contains(awaited) || shown.stream().anyMatch(t -> t.contains(awaited))) return true;
            // While the camera runs, each poll calls ImageReader's private image-available hook by
            // reflection, so the app's listener reads the frame again. Once the camera stops,
            // polling just waits.
            if (cam.running) ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(reader)));
            return false;
        });
        return cam;
    }

    /** A W x H luminance frame with the QR's modules 6 px wide on a light background. */
    static byte[] luma(BitWriter qr) {
        boolean[][] m = (boolean[][]) qr.buffer;
        int n = qr.bitPos, s = 6, x0 = (W - n * s) / 2, y0 = (H - n * s) / 2;
        byte[] y = new byte[W * H];
        Arrays.fill(y, (byte) 200);
        for (int r = 0; r < n * s; r++)
            for (int c = 0; c < n * s; c++)
                if (m[r / s][c / s]) y[(y0 + r) * W + x0 + c] = 30;
        return y;
    }

    /** The rear camera's frames: ImageReader hands out the frame the stand-in camera last produced. */
    @Implements(ImageReader.class)
    public static class StandInCamera extends ShadowImageReader {
        /**
         * volatile because the test thread sets the field while the app may read it from another
         * thread.
         */
        static volatile byte[] frame;

        @Implementation
        protected Image acquireLatestImage() {
            // Reads the field once, so a concurrent clear cannot null it between the check and the
            // use. Null means no image yet.
            byte[] f = frame;
            return f == null ? null : new Frame(f);
        }
    }

    /**
     * A minimal Image with a single W x H luminance plane, row stride W and pixel stride 1. The
     * other accessors return fixed values and close does nothing.
     */
    static final class Frame extends Image {
        final Plane[] planes;

        Frame(byte[] luma) {
            planes = new Plane[] {new Plane() {
                @Override public int getRowStride() { return W; }
                @Override public int getPixelStride() { return 1; }
                // Each call wraps the array anew, so every reader starts at position zero.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(luma); }
            }};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return W; }
        @Override public int getHeight() { return H; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
