/*
 * Holds the follow-up steps of phone verification and referral binding, with `type` choosing the
 * step. Type 0 handles one verification status poll result and keeps polling every 2 seconds until
 * the status is final. Type 1 completes a verified signup. Type 2 sends the referral-bind request
 * and posts the outcome to `handler` as RequestDoneTask type 2 or ErrorHandlerTask type 13.
 */
package app.callbacks;

import android.os.Handler;
import android.os.SystemClock;

import com.selvalor.boxit.BoxitApp;

import app.api.BoxitApi;
import app.util.AppUtils;

public final class VerifyStatusTask implements Runnable {
    /**
     * 0 handles a status poll, 1 handles a completed signup, and any other value binds a referral.
     * The four-argument constructor always uses 2.
     */
    public final int type;

    public final BoxitApp app;
    public final long generation;
    /**
     * Meaning depends on type: the request id, the signup token, or the referral code.
     */
    public final String primary;
    /**
     * Meaning depends on type: the status string, the role, or the auth token.
     */
    public final String secondary;

    public VerifyStatusTask(int type, long generation, BoxitApp app, String primary, String secondary) {
        this.type = type;
        this.app = app;
        this.generation = generation;
        this.primary = primary;
        this.secondary = secondary;
    }

    public VerifyStatusTask(BoxitApp app, String primary, String secondary, long generation) {
        this.type = 2;
        this.app = app;
        this.primary = primary;
        this.secondary = secondary;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                BoxitApp app = this.app;
                long generation = this.generation;
                String requestId = this.primary;
                String status = this.secondary;
                // Results for an older generation, for a different verification request, or
                // arriving after the code was cleared are dropped without polling again.
                if (generation == app.generation && requestId.equals(app.challenge) && !app.waLink.isEmpty()) {
                    boolean unchanged = status.equals(app.challengeStatus);
                    app.challengeStatus = status;
                    // "verified" ends polling. While a registration is in progress the message and
                    // `verifyCode` are skipped, so they don't clash with it.
                    if (status.equals("verified")) {
                        if (!app.requestPending) {
                            app.message = AppUtils.verificationMessage(status, app.phone);
                            app.isError = false;
                            app.verifyCode(null);
                        }
                        return;
                    } else if (status.equals("expired") || status.equals("done")) {
                        app.message = AppUtils.verificationMessage(status, app.phone);
                        app.isError = true;
                        app.notifyListeners();
                        return;
                    } else if (status.equals("mismatch") || status.equals("unknown")) {
                        app.message = AppUtils.verificationMessage(status, app.phone);
                        app.isError = true;
                    } else if (app.waSent && app.waSentAt > 0 && SystemClock.elapsedRealtime() - app.waSentAt > 6000) {
                        StringBuilder message = new StringBuilder().append("ما وصلتنا رسالتك لسا — تأكد إنك ضغطت «إرسال» بواتساب الرقم ");
                        String number = app.phone;
                        if (number == null) {
                            number = "";
                        }
                        app.message = message.append(number).toString();
                        app.isError = true;
                    } else if (!app.requestPending) {
                        app.message = AppUtils.verificationMessage(status, app.phone);
                        app.isError = false;
                    }
                    // Redraws only when the status changed or an error is showing, which avoids a
                    // redraw on every 2-second poll that brings nothing new.
                    if (!unchanged || app.isError) {
                        app.notifyListeners();
                    }
                    app.handler.postDelayed(app.otpExpiry, 2000L);
                    return;
                }
                return;
            }
            case 1: {
                BoxitApp app = this.app;
                long generation = this.generation;
                String signupToken = this.primary;
                String role = this.secondary;
                // On success the verification state and the onboarding draft are cleared and
                // signup starts at step 0 with the new token and role. The prompt differs for
                // restaurant roles.
                if (generation == app.generation) {
                    app.requestPending = false;
                    app.challenge = "";
                    app.clearOnboardingFields();
                    app.api.setPref("onboarding", "");
                    app.signupToken = signupToken;
                    app.roleHint = role;
                    app.signupStep = 0;
                    app.signupName = "";
                    app.signupName = "";
                    app.compose.reset();
                    app.message = AppUtils.isRestaurantRole(role) ? "تم التحقق ✓ — اكتب اسم مطعمك" : "تم التحقق ✓ — اكتب اسمك";
                    app.isError = false;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            default: {
                BoxitApp app = this.app;
                long generation = this.generation;
                String code = this.primary;
                String token = this.secondary;
                Handler handler = app.handler;
                try {
                    // A blocking call on whatever thread runs this task; the outcome is always
                    // delivered by posting to `handler`, never returned.
                    app.deviceApi.request("POST", "/referral/bind", BoxitApi.jsonOf(new String[]{"code", code}), token, null);
                    handler.post(new RequestDoneTask(app, generation, 2));
                    return;
                } catch (Exception e) {
                    handler.post(new ErrorHandlerTask(app, generation, e, 13));
                    return;
                }
            }
        }
    }
}
