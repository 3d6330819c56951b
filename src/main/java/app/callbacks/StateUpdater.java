/*
 * Applies the outcome of a dispatch request to BoxitApp. Nothing happens unless app.dispatch still
 * matches the StatusEvent, so outdated events are ignored. Code 1 is a full state refresh: it
 * stores the state JSON, applies orders, config and ad settings, clears errors, schedules the next
 * poll and completes any pending refresh. Other codes apply one order selection, update the
 * counters and post refreshTask.
 */
package app.callbacks;

import android.os.SystemClock;

import app.api.BoxitApi;
import app.util.ActiveOrder;
import app.util.DispatchConfig;
import app.util.DispatchState;
import app.util.InputRules;
import app.util.StatusEvent;
import app.util.ToggleState;

import com.selvalor.boxit.BoxitApp;

import java.util.ArrayList;

import org.json.JSONObject;

public final class StateUpdater implements Runnable {
    public final BoxitApp app;
    public final StatusEvent request;
    public final DispatchConfig response;
    public final JSONObject body;
    public final ActiveOrder listener;

    public StateUpdater(BoxitApp app, StatusEvent request, DispatchConfig response, JSONObject body, ActiveOrder listener) {
        this.app = app;
        this.request = request;
        this.response = response;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public final void run() {
        BoxitApp self = app;
        ToggleState ui = self.toggle;
        DispatchState seq = self.dispatch;
        StatusEvent request = this.request;
        if (!seq.matchesEvent(request)) return;
        int action = request.code;
        if (action == 1) {
            DispatchState seq2 = self.dispatch;
            if (seq2.matchesEvent(request)) {
                seq2.pendingReply = false;
                DispatchConfig fresh = this.response;
                // An older config never replaces a newer one: fresh wins only when its serverTime
                // is not earlier.
                if (fresh.serverTime >= ((DispatchConfig) seq2.state).serverTime) {
                    seq2.state = fresh;
                    seq2.waiting = true;
                }
            }
            BoxitApi boxitApi = self.api;
            JSONObject state = this.body;
            // The raw state is saved under the state pref before it is applied.
            boxitApi.setPref("state", state.toString());
            self.parseReferral(state);
            self.applyState(state);
            JSONObject ads = state.optJSONObject("ads");
            boolean active = ads != null && ads.optBoolean("enabled", false);
            boolean canPublish = ads != null && ads.optBoolean("can_publish", false);
            self.adsPaid = ads != null && ads.optBoolean("paid", false);
            JSONObject adsV2 = state.optJSONObject("ads_v2");
            self.ads = adsV2;
            JSONObject menu = state.optJSONObject("menu");
            self.menuEnabled = menu != null && menu.optBoolean("enabled", false);
            // Ads are active only when enabled. Publishing also needs can_publish, or, when ads_v2
            // exists, can_publish there or a live or pending ad.
            if (adsV2 != null) {
                canPublish = adsV2.optBoolean("can_publish", false)
                        || (adsV2.optJSONObject("live") != null) || (adsV2.optJSONObject("pending") != null);
            }
            self.adEnabled = active && canPublish;
            // The price is clamped to at least zero, and placements to 1..20, so 50 becomes 20.
            self.adPrice = ads == null ? 0L : Math.max(0L, ads.optLong("price", 0L));
            int anInt = ads != null ? ads.optInt("duration_days", 7) : 7;
            Math.max(1, Math.min(90, anInt));
            int placement = ads != null ? ads.optInt("max_per_placement", 5) : 5;
            self.adLimit = Math.max(1, Math.min(20, placement));
            double charityPct = ads != null ? ads.optDouble("charity_pct", 0.0) : 0.0;
            // With ads off, the ad list is emptied and banners are rebuilt from the charity banner
            // alone.
            if (!active) {
                self.adList = new ArrayList();
                self.charityPct = charityPct;
                self.adItems = InputRules.addCharityBanner(null, charityPct);
            } else {
                // While ads are active, banners are rebuilt from the current adList only when
                // charityPct has changed.
                if (charityPct != self.charityPct) {
                    self.charityPct = charityPct;
                    self.adItems = InputRules.addCharityBanner(self.adList, charityPct);
                }
                if (ui.enabled) {
                    long elapsed = SystemClock.elapsedRealtime();
                    // Ads reload at most once every 2 minutes of elapsed time, and only while
                    // polling is enabled; an adsLoadedAt of 0 means never loaded. The timestamp is
                    // set before the token check, so a missing token still waits out the interval.
                    if (self.adsLoadedAt == 0 || elapsed - self.adsLoadedAt >= 2 * 60000L) {
                        self.adsLoadedAt = elapsed;
                        long generation = self.generation;
                        int desiredLimit = self.adLimit;
                        if (self.sessionToken != null && self.deviceApi != null) {
                            self.executor.execute(new AdsLoader(desiredLimit, generation, self, self.sessionToken));
                        }
                    }
                }
            }
            self.pollFailures = 0;
            self.message = "";
            self.isError = false;
            self.notifyListeners();
            DispatchConfig config = this.response;
            int target = config.pollAfter;
            // The poll count is pollAfter clamped to 3..60; 100 gives 60 and 1 gives 3.
            int min = Math.min(60, target);
            int count = Math.max(3, min);
            ui.count = count;
            self.schedulePoll(count);
            WidgetRefreshCallback pendingLoad = self.backgroundWatch;
            // Clearing backgroundWatch before calling it keeps a refresh registered by the callback
            // itself.
            self.backgroundWatch = null;
            if (pendingLoad != null) pendingLoad.resume(true);
            return;
        }
        ActiveOrder listener = this.listener;
        // For code 2 with no listener, the dispatch is marked cleared instead of applying a
        // selection. Other codes besides 1 always call applySelection, even with a null listener.
        if (action == 2) {
            DispatchState seq3 = self.dispatch;
            if (seq3.matchesEvent(request)) {
                seq3.pendingReply = false;
                if (listener == null) {
                    seq3.locked = true;
                } else {
                    seq3.applySelection(request, listener);
                }
            }
        } else {
            self.dispatch.applySelection(request, listener);
        }
        // Code 4 counts as a cancellation; otherwise an active listener counts toward requestCount.
        if (action == 4) {
            self.cancelCount++;
        } else if (listener != null && listener.isActive()) {
            self.requestCount++;
        }
        self.message = "جارٍ التحقق من حالة الطلب…";
        self.isError = false;
        self.notifyListeners();
        // refreshTask is posted when polling is on or a refresh is waiting.
        if (ui.enabled || self.backgroundWatch != null) {
            self.handler.post(self.refreshTask);
        }
    }

}
