/*
 * Runs on the handler thread once OTP verification succeeds, and writes the new session into
 * BoxitApp fields and preferences in one pass. If the request's generation is stale, nothing is
 * touched. A non-null DispatchConfig selects the restaurant path, which applies both config and
 * restaurant data from the payload; otherwise the payload goes through applyProfile. It ends by
 * starting a 1.2-second cooldown and scheduling AppActionTask kind 6 for that same moment.
 */
package app.callbacks;

import android.os.SystemClock;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;
import com.selvalor.boxit.R;

import app.util.DispatchConfig;

import org.json.JSONObject;

/** Applies a verified login on the handler thread: stores the session, clears the onboarding state,
 * applies the reply and stages the home pane after a short moment. */
public final class OnboardingFinisher implements Runnable {
    public final BoxitApp app;
    public final long requestId;
    public final DispatchConfig callback;
    public final JSONObject payload;
    public final String token, userId, role;

    public OnboardingFinisher(BoxitApp app, long requestId, String token, String userId, String role, DispatchConfig callback, JSONObject payload) {
        this.app = app;
        this.requestId = requestId;
        this.token = token;
        this.userId = userId;
        this.role = role;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        // A reply from an older request, whose generation no longer matches, must not overwrite
        // the current state.
        if (requestId != app.generation) return;
        final BoxitApp app = this.app;
        app.sessionToken = token; app.requestPending = false; app.phone = ""; app.clearOnboardingFields();
        app.signupToken = ""; app.roleHint = ""; app.signupName = ""; app.signupStep = 0;
        app.api.setPref("onboarding", ""); app.referralCode = "";   // verified account = finished signup
        app.welcomeMessage = userId;
        app.api.setPref("login_step", "");    // session active now
        app.requestPending = false; app.role = role; app.api.setPref("role", role);
        app.lastLocation = null;            // a fresh sign-in
        if (callback != null) {
            // The dispatch state is stored and its waiting flag cleared together, so the state is
            // never left waiting after its config has arrived.
            app.dispatch.state = callback; app.dispatch.waiting = false;
            app.applyState(payload);
            app.parseReferral(payload);
        } else {
            app.applyProfile(payload);
        }
        app.compose.text = ""; app.compose.step = 4;   // success → set the pane back home
        app.message = app.getString(R.string.otp_success); app.isError = false;
        // The cooldown and the delayed task both use 1200 ms, so the home pane is staged just as
        // the cooldown ends.
        app.blockedUntil = SystemClock.elapsedRealtime() + 1200L;
        app.notifyListeners();
        app.handler.postDelayed(new AppActionTask(app, 6), 1200L);
        // The alert service starts for a restaurant that can take orders: enabled holds
        // restaurant.setup_required, so it must be false.
        if (app.canDispatch() && !((DispatchConfig) app.dispatch.state).setupRequired)
            CbAlertService.notifyAlert(app);
    }
}
