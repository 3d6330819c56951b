/*
 * Runs on the handler thread once OTP verification succeeds, and writes the new session into
 * BoxitApp fields and preferences in one pass. If the request's generation is stale, nothing is
 * touched. A non-null DispatchConfig selects the restaurant path, which applies both config and
 * restaurant data from the payload; otherwise the payload goes through applyLogin. It ends by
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
        app.token = token; app.busy = false; app.phone = ""; app.clearSession();
        app.prefs.setPref("onboarding", ""); app.referralSource = "";   // verified account = finished signup
        app.userId = userId;
        app.prefs.setPref("login_step", "");    // session active now
        app.signupPending = false; app.role = role; app.prefs.setPref("role", role);
        app.lastLocation = null;            // a fresh sign-in
        if (callback != null) {
            // The dispatch state is stored and its waiting flag cleared together, so the state is
            // never left waiting after its config has arrived.
            app.dispatchState.state = callback; app.dispatchState.waiting = false;
            app.applyConfig(payload);
            app.applyRestaurant(payload);
        } else {
            app.applyLogin(payload);
        }
        app.composeState.text = ""; app.composeState.step = 4;   // success → set the pane back home
        app.statusMessage = app.getString(R.string.otp_success); app.statusIsError = false;
        // The cooldown and the delayed task both use 1200 ms, so the home pane is staged just as
        // the cooldown ends.
        app.cooldownUntil = SystemClock.elapsedRealtime() + 1200L;
        app.refresh();
        app.handler.postDelayed(new AppActionTask(app, 6), 1200L);
        // The alert is raised only when the alert is ready and dispatch is also enabled.
        if (app.isAlertReady() && app.dispatchConfig.enabled)
            CbAlertService.notifyAlert(app);
    }
}
