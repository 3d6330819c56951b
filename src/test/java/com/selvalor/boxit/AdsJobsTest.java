/*
 * Drives the ad carousel and the restaurant's own-ad dialog end to end under Robolectric through
 * an AppDriver and the backend stub. The helpers open the ad dialog from the drawer, answer the
 * system document picker with a generated 4000x3000 JPEG and walk the crop dialog. Tests then
 * decode the base64 image the app posted to check its size, and read plans, placements and
 * balances from the stub. Dialogs are found with ShadowDialog.getLatestDialog, so each step
 * expects the dialog it wants to be the newest one shown.
 */
package com.selvalor.boxit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.ui.AdCarousel;
import app.util.AdItem;

import boxit.stub.BackendStub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: the ad carousel, and publishing / renewing a restaurant's ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    static final String R = BackendStub.RESTAURANT_PHONE;
    static final String MY_AD = "\u0625\u0639\u0644\u0627\u0646\u064a \u0648\u0635\u0648\u0631\u062a\u0647";
    /**
     * Status text after a successful submission; both the newer and the older form lead to it.
     */
    static final String SENT = "\u0623\u064f\u0631\u0633\u0644 \u0625\u0639\u0644\u0627\u0646\u0643 \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0639\u062a\u0645\u0627\u062f \u0627\u0644\u0625\u062f\u0627\u0631\u0629";
    /**
     * Text the older form shows once a picked picture is loaded; the test waits for it.
     */
    static final String KB = "\u0643\u064a\u0644\u0648\u0628\u0627\u064a\u062a";
    AppDriver d;

    @Before public void setUp() { d = new AppDriver(); }
    @After public void tearDown() { d.stop(); }

    /**
     * The decor view holds the whole dialog window, so searches cover its custom views as well as
     * its buttons.
     */
    static View root(Dialog dialog) { return dialog.getWindow().getDecorView(); }

    static String text(Dialog dialog) { return AppDriver.screenText(root(dialog)); }

    void signIn() {
        d.signIn(R);
        d.waitForText("\u2630");
    }

    /** Opens the drawer and taps "my ad and its picture" (the drawer shows it once the state allows ads). */
    Dialog openMyAd() {
        // The newest dialog is compared before and after the tap, so the check fails if no new
        // dialog opened.
        Dialog before = ShadowDialog.getLatestDialog();
        d.drawer(MY_AD);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    /** A 4000x3000 camera-sized JPEG. */
    static byte[] photo() throws Exception {
        // A 4:3 picture far larger than 900x450, so any size seen in a posted image was produced
        // by the app.
        BufferedImage img = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 4000, 3000);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Taps the picker button, then answers the document picker as the OS does: a content URI the app may read. */
    void pick(Dialog adDialog, String button) throws Exception {
        // The click must start an activity for result; its intent is read back and answered below.
        AppDriver.find(root(adDialog), button).performClick();
        Intent request = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        byte[] jpeg = photo();
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A41");
        // The supplier makes a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(d.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        // The result arrives as RESULT_OK with the URI as data, as the picker would send it.
        shadowOf(d.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Picks the photo for the v2 ad, rotates and zooms it in the crop dialog and confirms. */
    void pickAndCrop(Dialog adDialog) throws Exception {
        pick(adDialog, "900\u00d7450");
        // The crop dialog is recognised only by no longer being the ad dialog.
        d.waitUntil("crop dialog", () -> ShadowDialog.getLatestDialog() != adDialog);
        AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(crop).contains("\u0642\u0635 \u0635\u0648\u0631\u0629 \u0627\u0644\u0625\u0639\u0644\u0627\u0646 900\u00d7450"));
        AppDriver.find(root(crop), "\u062a\u062f\u0648\u064a\u0631").performClick();
        AppDriver.find(root(crop), "\u062a\u0643\u0628\u064a\u0631").performClick();
        // Idling lets rotate and zoom take effect before the crop is confirmed.
        d.idle();
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cropping may finish later, so the ready text in the ad dialog is waited for.
        d.waitUntil("preview", () -> text(adDialog).contains("\u0627\u0644\u0635\u0648\u0631\u0629 \u062c\u0627\u0647\u0632\u0629 900\u00d7450"));
        assertFalse(crop.isShowing());
    }

    @Test
    public void carouselShowsAdsWithImagesAndOpensDetails() {
        d.launch();
        // Signed out: the entry ads come without a token (the entry screen shows them; issue 6 makes it reachable).
        d.waitUntil("entry ads", () -> !d.app().pendingItems.isEmpty());
        BackendStub.Received entry = d.stub.lastRequest("GET", "/api/boxit/ads");
        assertEquals("/api/boxit/ads?placement=entry", entry.path());
        // Signed out, the ads request carries no Authorization header.
        assertNull(entry.headers().get("Authorization"));
        assertEquals("\u062a\u0648\u0635\u064a\u0644 \u0645\u062c\u0627\u0646\u064a \u0647\u0627\u0644\u0623\u0633\u0628\u0648\u0639", ((AdItem) d.app().pendingItems.get(0)).title);

        signIn();
        d.waitForText("\u0623\u0637\u064a\u0628 \u0634\u0627\u0648\u0631\u0645\u0627 \u0628\u0627\u0644\u0645\u0632\u0629");
        // After sign-in the carousel asks for the home placement.
        assertTrue(d.stub.lastRequest("GET", "/api/boxit/ads").path().endsWith("placement=home"));
        // The card's picture comes from the image host and replaces the placeholder.
        AdCarousel carousel = d.activity.adCarousel;
        // An ImageView with a drawable means a downloaded bitmap has been bound.
        d.waitUntil("ad image", () -> {
            for (View v : AppDriver.visible(carousel)) if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return true;
            return false;
        });
        // The picture came from /api/ad-image/ under a 24-hex-digit name with status 200.
        assertTrue(d.stub.requests().stream().anyMatch(r -> r.path().matches("/api/ad-image/[0-9a-f]{24}\\.png") && r.status() == 200));

        ((ViewGroup) carousel.getChildAt(0)).getChildAt(0).performClick();
        d.idle();
        String details = text(ShadowDialog.getLatestDialog());
        assertTrue(details, details.contains("\u0645\u0637\u0639\u0645 \u0627\u0644\u0634\u0627\u0645") && details.contains("\u0623\u0637\u064a\u0628 \u0634\u0627\u0648\u0631\u0645\u0627")
                && details.contains("\u0627\u0644\u0639\u0646\u0648\u0627\u0646: \u062f\u0645\u0634\u0642 - \u0627\u0644\u0645\u0632\u0629"));
    }

    @Test
    public void publishesACroppedTrialAdThenRenewsIt() throws Exception {
        signIn();
        Dialog ad = openMyAd();
        pickAndCrop(ad);
        ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText(SENT);
        assertFalse(ad.isShowing());
        JSONObject body = new JSONObject(d.stub.lastRequest("POST", "/api/boxit/ads/image").body());
        assertEquals("trial", body.getString("plan"));
        // The posted image is exactly 900x450 even though the source was 4000x3000 and was rotated
        // and zoomed.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(body.getString("image_base64"))));
        assertEquals(900, sent.getWidth());
        assertEquals(450, sent.getHeight());

        // The admin approves; the next state poll brings the live ad, which can be renewed.
        d.stub.decideAd(R, true, null);
        // The live ad arrives only with a later state poll, so it is waited for.
        d.waitUntil("live ad", () -> d.app().ads != null && d.app().ads.optJSONObject("live") != null);
        AlertDialog mine = (AlertDialog) openMyAd();
        assertTrue(text(mine).contains("\u0625\u0639\u0644\u0627\u0646\u0643 \u0638\u0627\u0647\u0631 \u0627\u0644\u0622\u0646"));
        // The neutral button asks for renewal; its confirmation must show the 10,000 price.
        mine.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        d.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm).contains("10,000"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText("\u0623\u064f\u0631\u0633\u0644 \u0637\u0644\u0628 \u0627\u0644\u062a\u062c\u062f\u064a\u062f");
        // Renewal posts an empty JSON object.
        assertEquals("{}", d.stub.lastRequest("POST", "/api/boxit/ads/renew").body());
        // The stub balance after renewal must be 40000.
        assertEquals(40000, d.stub.balance(R));
        assertTrue(d.app().ads.optJSONObject("pending").optBoolean("renewal"));
    }

    @Test
    public void paidPlanWarnsOfTheBalanceAndShowsTheRefusal() throws Exception {
        // A balance of 1000 brings the low-points warning as soon as the dialog opens.
        d.stub.seedAccount(new JSONObject().put("phone", R).put("balance", 1000));
        signIn();
        AlertDialog ad = (AlertDialog) openMyAd();
        assertTrue(text(ad).contains("\u26a0\ufe0f \u0646\u0642\u0627\u0637\u0643 \u0645\u0627 \u0628\u062a\u0643\u0641\u064a"));
        // No picture yet: nothing is sent.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        // Without a picture the dialog stays open with a prompt, and no image request is made.
        assertTrue(text(ad).contains("\u0627\u062e\u062a\u0631 \u0635\u0648\u0631\u0629 \u0648\u0642\u0635\u0651\u0647\u0627 \u0623\u0648\u0644\u0627\u064b"));
        assertNull(d.stub.lastRequest("POST", "/api/boxit/ads/image"));

        pickAndCrop(ad);
        // The paid plan is chosen first; it needs a second confirmation before anything is sent.
        AppDriver.find(root(ad), "\u2b50 \u0645\u062f\u0641\u0648\u0639 \u0634\u0647\u0631\u064a").performClick();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm).contains("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0625\u0639\u0644\u0627\u0646 \u0627\u0644\u0645\u062f\u0641\u0648\u0639"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses (409): its message is shown and the form may be used again.
        d.waitForText("\u0631\u0635\u064a\u062f\u0643 \u0645\u0627 \u0628\u064a\u0643\u0641\u064a \u0644\u0644\u062e\u0637\u0629 \u0627\u0644\u0645\u062f\u0641\u0648\u0639\u0629");
        BackendStub.Received post = d.stub.lastRequest("POST", "/api/boxit/ads/image");
        assertEquals(409, post.status());
        assertEquals("paid", new JSONObject(post.body()).getString("plan"));
        // adSubmitting is cleared after the refusal, so the form can be submitted again; the
        // balance stays at 1000.
        assertFalse(d.app().adSubmitting);
        assertEquals(1000, d.stub.balance(R));
    }

    @Test
    public void olderFormPostsTextAdsAndImageCards() throws Exception {
        // With ads_v2 off the older text-and-picture form is shown.
        d.stub.setSetting("ads_v2", false);
        signIn();
        AlertDialog form = (AlertDialog) openMyAd();
        assertTrue(text(form).contains("\u0623\u0639\u0644\u0646 \u0639\u0646 \u0645\u0637\u0639\u0645\u0643"));
        EditText title = (EditText) AppDriver.visible(root(form)).stream().filter(v -> v instanceof EditText).findFirst().get();
        title.setText("\u0627\u062a\u0635\u0644\u0648\u0627 0933123456");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.idle();
        // A title holding a phone number is refused with an error on the title field.
        assertEquals("\u0623\u0631\u0642\u0627\u0645 \u0627\u0644\u0647\u0648\u0627\u062a\u0641 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d\u0629 \u0641\u064a \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a", String.valueOf(title.getError()));
        title.setText("\u0639\u0631\u0636 \u0627\u0644\u062c\u0645\u0639\u0629");
        // Choosing this placement sends "entry" in the request body.
        AppDriver.find(root(form), "\u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0623\u0648\u0644\u0649").performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitForText(SENT);
        assertNull(d.stub.lastRequest("POST", "/api/boxit/ads/image"));
        JSONObject text = new JSONObject(d.stub.lastRequest("POST", "/api/boxit/ads").body());
        // The whole body, including key order, must match: placement, kind text, the title and
        // color orange.
        assertEquals("{\"placement\":\"entry\",\"kind\":\"text\",\"title\":\"\u0639\u0631\u0636 \u0627\u0644\u062c\u0645\u0639\u0629\",\"color\":\"orange\"}", text.toString());

        // A picture (scaled, not cropped) and the restaurant card go to /ads/image.
        form = (AlertDialog) openMyAd();
        ((EditText) AppDriver.visible(root(form)).stream().filter(v -> v instanceof EditText).findFirst().get()).setText("\u0645\u0637\u0639\u0645\u0646\u0627");
        pick(form, "\u0627\u062e\u062a\u064a\u0627\u0631 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u0645\u0639\u0631\u0636");
        AlertDialog shown = form;
        // The size text appears once the picked picture is loaded.
        d.waitUntil("picture", () -> text(shown).contains(KB));
        AppDriver.find(root(form), "\u0643\u0631\u062a \u0645\u0637\u0639\u0645\u064a").performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.waitUntil("image ad", () -> d.stub.lastRequest("POST", "/api/boxit/ads/image") != null);
        JSONObject card = new JSONObject(d.stub.lastRequest("POST", "/api/boxit/ads/image").body());
        assertEquals("restaurant_card", card.getString("kind"));
        assertEquals("home", card.getString("placement"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(card.getString("image_base64"))));
        // The 4:3 shape of the source is kept, e.g. 1200x900 gives 3600 on both sides.
        assertEquals(4 * picture.getHeight(), 3 * picture.getWidth());
        assertEquals(200, d.stub.lastRequest("POST", "/api/boxit/ads/image").status());
    }
}
