/*
 * Called with the phone, code and signup details, it verifies on a worker thread and routes the
 * outcome. A needs_signup reply posts VerifyStatusTask kind 1 to the handler. Any other reply is
 * passed to handleAuthResult directly from this worker thread. Exceptions are posted as
 * ErrorHandlerTask code 4.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import app.util.AppUtils;

import org.json.JSONObject;

/** Verifies the OTP off the UI thread.  A needs_signup reply hands the signup token and role on;
 * otherwise the session reply is applied. */
public final class SignupRequest implements Runnable {
    public final BoxitApp app;
    public final String phone, code, name, email, role;  public final long requestId;  public final JSONObject payload;

    public SignupRequest(BoxitApp app, String phone, String code, JSONObject payload, String name, String email, String role, long requestId) {
        this.app = app;
        this.phone = phone;
        this.code = code;
        this.payload = payload;
        this.name = name;
        this.email = email;
        this.role = role;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        final String phone = this.phone, code = this.code; final JSONObject payload = this.payload;
        final String name = this.name, email = this.email, role = this.role; final long requestId = this.requestId;
        final BoxitApp app = this.app;
        final Handler h = app.handler;
        try {
            // An empty name is sent as null, while email and role are sent as given. name must be
            // non-null, or isEmpty throws and the error path runs.
            JSONObject r = app.deviceApi.verifyOtp(phone, code, payload, name.isEmpty() ? null : name, email, role);
            if (r.optBoolean("needs_signup", false)) {
                final String st = r.getString("signup_token");
                // Falls back to the app's current role when the reply has none, then normalizes
                // it.
                final String wantedRole = AppUtils.normalizeRole(r.optString("role", app.role));
                h.post(new VerifyStatusTask(1, requestId, app, st, wantedRole));
                // Returning here keeps handleAuthResult from running on a signup reply.
                return;
            }
            // Called on this worker thread, not posted to the handler.
            app.onVerifySuccess(r, requestId);
        } catch (final Exception e) { h.post(new ErrorHandlerTask(app, requestId, e, 4)); }
    }
}
