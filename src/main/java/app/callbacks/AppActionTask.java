/*
 * Runs one app action chosen by kind. Kind 0 performs the network loads and posts the results back
 * to the main handler. Kinds 1 to 4 and 6 to 13 set flags or call app methods. Kind 5 throttles
 * the periodic sync by reposting the app's syncTask. Kind 8 restarts the countdown. Kind 14
 * restores a saved login. Any higher kind opens the phone login step.
 */
package app.callbacks;

import android.os.Handler;
import android.os.SystemClock;

import com.selvalor.boxit.BoxitApp;

import java.util.ArrayList;

import org.json.JSONObject;

import app.api.BoxitApi;
import app.util.CountdownTimer;
import app.util.InputRules;
import app.util.RoutingConfig;

/** App actions run on the main thread or the executor, selected by kind. */
public final class AppActionTask implements Runnable {

    private final int kind;
    private final BoxitApp app;

    public AppActionTask(BoxitApp app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Loads the config and the entry ads; when the config fails, marks it as failed.
                Handler mainHandler = this.app.handler;
                BoxitApp app = this.app;
                boolean configPosted = false;
                try {
                    // Both requests in this kind are sent without a token.
                    JSONObject response = app.deviceApi.request("GET", "/config", null, null, null);
                    RoutingConfig config = BoxitApi.parseConfig(response);
                    JSONObject referral = response.optJSONObject("referral");
                    boolean refEnabled = referral != null && referral.optBoolean("enabled", false);
                    // The config is posted before the ads are fetched. If the ads request then
                    // fails, the config has already been posted, so kind 1 is not posted.
                    mainHandler.post(new DeferredAction(app, config, refEnabled));
                    configPosted = true;
                    // Ads are fetched only when ads_enabled is true, with 20 passed to parseCards.
                    // Otherwise the charity banner is added to an empty list. charity_pct defaults
                    // to 0.0.
                    ArrayList entryBase = InputRules.addCharityBanner(response.optBoolean("ads_enabled", false)
                            ? BoxitApi.parseAds(app.deviceApi.request("GET", "/ads?placement=entry", null, null, null), 20)
                            : new ArrayList<>(), response.optDouble("charity_pct", 0.0));
                    mainHandler.post(new UiAction(app, entryBase, 0));
                    return;
                } catch (Exception error) {
                    if (!configPosted) mainHandler.post(new AppActionTask(app, 1));
                    return;
                }
            case 1:
                this.app.configFailed = true;
                this.app.notifyListeners();
                return;
            case 2:
                // Only the exact settings value "ready" marks an update as ready. The message is
                // left unchanged when it is not ready.
                this.app.updateReady = "ready".equals(this.app.api.getPref("upd_state"));
                if (this.app.updateReady) {
                    this.app.updateMessage = "تحديث جديد جاهز — اضغط للتثبيت";
                }
                this.app.notifyListeners();
                return;
            case 3:
                this.app.scheduleOtpCheck();
                return;
            case 4:
                this.app.syncDispatch();
                return;
            case 5:
                // Runs a sync at most every 30 minutes and not before the blocked-until time.
                BoxitApp syncApp = this.app;
                AppActionTask repeat = syncApp.updateCheckTask;
                Handler handler = syncApp.handler;
                if (syncApp.deviceApi == null) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // A lastCheckTime of 0 means no sync has run yet, so the interval check is skipped.
                if (syncApp.lastCheckTime != 0) {
                    long since = now - syncApp.lastCheckTime;
                    // 1800000 ms is 30 minutes. If the last sync was 600000 ms ago, the task
                    // reposts itself to run in 1200000 ms.
                    if (since < 1800000L) {
                        handler.postDelayed(repeat, 1800000L - since);
                        return;
                    }
                }
                if (now < syncApp.lastRetryTime) {
                    handler.postDelayed(repeat, syncApp.lastRetryTime - now);
                } else {
                    // The time is stamped before the sync starts, so a repost arriving within the
                    // next 30 minutes waits.
                    syncApp.lastCheckTime = now;
                    String tok = syncApp.sessionToken;
                    long gen = syncApp.generation;
                    boolean tokenNow = tok != null;
                    // MainTask gets the token captured now, plus a flag saying whether a token
                    // existed.
                    syncApp.executor.execute(new MainTask(0, gen, syncApp, tok, tokenNow));
                }
                return;
            case 6:
                this.app.notifyListeners();
                this.app.syncDispatch();
                return;
            case 7:
                this.app.resetOnboarding();
                return;
            case 8:
                BoxitApp timerApp = this.app;
                // A frozen countdown is left as it is.
                if (timerApp.requestPending) {
                    return;
                }
                timerApp.clearOnboardingFields();
                timerApp.countdownText = "";
                CountdownTimer bonusTimer = timerApp.countdown;
                long bElapsed = SystemClock.elapsedRealtime();
                long bWall = System.currentTimeMillis();
                // All three timer marks are reset to now, using elapsed time for endTime and
                // switchTime and wall-clock time for altEndTime. The countdown then restarts with
                // the same target and label.
                bonusTimer.endTime = bElapsed;
                bonusTimer.altEndTime = bWall;
                bonusTimer.switchTime = bElapsed;
                timerApp.requestCode(timerApp.enteredName, timerApp.phone, true);
                return;
            case 9:
                this.app.sendLocation("button");
                return;
            case 10:
                this.app.refreshState();
                return;
            case 11:
                this.app.unlinkDevice();
                return;
            case 12:
                this.app.openWallet();
                return;
            case 13:
                this.app.receiveMoney();
                return;
            case 14:
                String[] saved = this.app.intentStore.getWalletIntentParts();
                // A read that does not return exactly five fields counts as an empty first field,
                // so nothing is restored.
                if (!(saved.length == 5 ? saved[0] : "").isEmpty()) {
                    this.app.startTransfer();
                    return;
                }
                return;
            default:
                BoxitApp loginApp = this.app;
                if (loginApp.hasSession()) {
                    return;
                }
                loginApp.phoneLoginStep = true;
                // The step is stored in settings, and the phone-login flag is set as well.
                loginApp.api.setPref("login_step", "phone");
                loginApp.message = "";
                loginApp.isError = false;
                loginApp.notifyListeners();
        }
    }
}
