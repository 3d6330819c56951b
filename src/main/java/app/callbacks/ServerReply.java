/*
 * Applies a server reply to BoxitApp. Branch 0 handles the reply to a code-send request and
 * branch 1 the reply to a profile save (POST /profile). Both constructors take the same
 * types in swapped order, and the argument order alone picks the branch. Each run first compares
 * requestId with app.generation, so a reply to a superseded request is dropped without touching
 * state. Results are written into BoxitApp fields and announced with notifyListeners.
 */
package app.callbacks;

import android.os.SystemClock;

import app.util.AppUtils;
import app.util.CountdownTimer;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

public final class ServerReply implements Runnable {
    public final BoxitApp app;
    public final int branch; // 0: code-sent reply, 1: verify reply
    /**
     * Value of app.generation when the request was made; run acts only while the two are still
     * equal.
     */
    public final long requestId;
    /**
     * In branch 0 this is the number the code was sent to; in branch 1 it carries the profile name
     * that was saved.
     */
    public final String phone;
    public final JSONObject payload;

    public ServerReply(BoxitApp app, long requestId, String phone, JSONObject payload) {
        branch = 0;
        this.app = app;
        this.requestId = requestId;
        this.phone = phone;
        this.payload = payload;
    }

    public ServerReply(BoxitApp app, long requestId, JSONObject payload, String phone) {
        branch = 1;
        this.app = app;
        this.requestId = requestId;
        this.payload = payload;
        this.phone = phone;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0: {
                BoxitApp self = app;
                if (requestId == self.generation) {
                    self.requestPending = false;
                    self.challenge = phone;
                    self.compose.reset();
                    // resend_after is in seconds and defaults to 60; for example, 45 becomes 45000
                    // ms.
                    long resendAfter = payload.optInt("resend_after", 60) * 1000L;
                    CountdownTimer timer = self.countdown;
                    long nowElapsed = SystemClock.elapsedRealtime();
                    long nowWall = System.currentTimeMillis();
                    // The resend deadline is recorded on both the elapsed-time clock and the wall
                    // clock from the same instant, with switchTime marking that instant.
                    timer.endTime = nowElapsed + resendAfter;
                    long wallEnd = nowWall + resendAfter;
                    timer.altEndTime = wallEnd;
                    timer.switchTime = nowElapsed;
                    boolean known = payload.optBoolean("known", true);
                    // A change in known-user status clears the entered name.
                    if (known != self.knownUser) {
                        self.enteredName = "";
                    }
                    self.knownUser = known;
                    JSONObject inbound = payload.optJSONObject("inbound");
                    // Any running inbound check is stopped before deciding whether to start a new
                    // one.
                    self.clearOnboardingFields();
                    if (inbound != null && AppUtils.isWhatsAppLink(inbound.optString("link", ""))) {
                        self.waLink = inbound.optString("link");
                        self.waText = inbound.optString("text", "");
                        self.waNumber = inbound.optString("wa_number", "");
                        self.waFallback = payload.optBoolean("fallback_send", false);
                        self.message = AppUtils.verificationMessage("waiting", self.phone);
                        self.isError = false;
                        // The first inbound check runs 2 seconds later.
                        self.handler.postDelayed(self.otpExpiry, 2000L);
                    } else {
                        // Without a link accepted by isWhatsAppLink, the status is either the
                        // gateway-disabled message, flagged as an error, or the six-digit code
                        // prompt.
                        self.message = payload.optString("delivery").equals("gateway_disabled")
                                ? "بوت واتساب متوقف مؤقتاً — حاول لاحقاً"
                                : "أدخل رمز واتساب المكوّن من ستة أرقام";
                        self.isError = payload.optString("delivery").equals("gateway_disabled");
                    }
                    // A failed saveState replaces the status with an error, while the reply state
                    // already applied stays in memory.
                    if (!self.saveOnboarding()) {
                        self.message = "تعذر حفظ المحاولة — أبقِ التطبيق مفتوحاً";
                        self.isError = true;
                    }
                    self.notifyListeners();
                }
                break;
            }
            default: {
                BoxitApp self = app;
                if (requestId == self.generation) {
                    self.profileSaving = false;
                    JSONObject payload = this.payload;
                    JSONObject session = payload.optJSONObject("state");
                    if (session != null) {
                        // applyAccount runs for every account type; storeAccount runs only when
                        // isRestaurantType is false.
                        self.applyState(session);
                        if (!AppUtils.isRestaurantType(self.role)) {
                            self.applyProfile(session);
                        }
                    } else {
                        // A reply without a state object marks the account state as not loaded.
                        self.profileLoaded = false;
                    }
                    final String savedName = this.phone;
                    self.enteredName = savedName;
                    self.profileName = savedName;
                    JSONObject location = payload.optJSONObject("location_needed");
                    // When location_needed is present, its message is appended after a dash; for
                    // example, message X and location message Y give "X — Y".
                    String text = location != null
                            ? payload.optString("message", "تم") + " — " + location.optString("message", "")
                            : payload.optString("message", "تم حفظ بياناتك ✅");
                    self.message = text;
                    self.isError = false;
                    self.notifyListeners();
                    self.refreshState();
                }
                break;
            }
        }
    }

}
