/*
 * Applies a successful server response to the shared BoxitApp state, with `type` choosing which
 * kind of response is handled. Every branch first compares the captured generation with
 * `app.generation` and does nothing on a mismatch, so a reply to a request made before the
 * generation changed is dropped. A branch that applies its result updates app fields and sets a
 * non-error `message`, then calls `notifyListeners` so views redraw. ErrorHandlerTask is the
 * failure-side counterpart for the same requests.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.api.BoxitApi;
import app.util.AppUtils;
import app.util.ToggleState;

import org.json.JSONObject;

public final class AppStateTask implements Runnable {
    /**
     * Chooses the branch in run: 0 wallet transfer, 1 location submission, 2 state poll, 3
     * delivery settings, 4 dashboard, 5 ad submission; any other value takes the default branch,
     * which handles a renewal request.
     */
    public final int type;

    public final BoxitApp app;
    /**
     * Snapshot of `app.generation` taken when the request was made; it is only ever compared for
     * equality, never ordered.
     */
    public final long generation;
    public final JSONObject result;

    public AppStateTask(BoxitApp app, long generation, JSONObject result, int type) {
        this.type = type;
        this.app = app;
        this.generation = generation;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    app.busy = false;
                    ((BoxitApi) app.intentStore.store).setPref("wallet_intent", "");
                    JSONObject transfer = result.optJSONObject("transfer");
                    // Falls back to the current balance when the key is missing and clamps at
                    // zero. For example, a missing key keeps 5000, and -20 becomes 0.
                    app.walletBalance = Math.max(0L, result.optLong("balance", app.walletBalance));
                    // A missing `transfer` object gives an amount of 0 and an empty recipient, so
                    // the message is still built rather than throwing.
                    StringBuilder message = new StringBuilder().append("تم تحويل ").append(AppUtils.formatThousands(transfer != null ? transfer.optLong("amount", 0L) : 0L)).append(" إلى ");
                    String recipient = "";
                    if (transfer != null) {
                        recipient = transfer.optString("to_name", recipient);
                    }
                    app.message = message.append(recipient).toString();
                    app.isError = false;
                    app.composeMode = "wallet";
                    app.resetWalletIntent();
                    app.notifyListeners();
                    // Reloads the wallet after the optimistic update, so the form reset and new
                    // balance are shown before the fresh data arrives.
                    app.runJson(new WalletLoader(app, app.sessionToken, 1), new ReopenHandler(app, 3), "تعذر قراءة المحفظة — أعد المحاولة");
                    return;
                }
                return;
            }
            case 1: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    app.skipStoreLocation = true;
                    app.message = result.optString("message", "أُرسل موقع متجرك — بانتظار اعتماد الإدارة");
                    app.isError = false;
                    app.notifyListeners();
                    // Posts the poll runnable at once, instead of waiting for its next slot, so
                    // the new location status is fetched promptly.
                    if (app.toggle.enabled) {
                        app.handler.post(app.refreshTask);
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    // Applies the state first; the same JSON is then saved as a string under
                    // "state" in prefs.
                    app.applyState(result);
                    app.api.setPref("state", result.toString());
                    // Resets the consecutive-failure counter that ErrorHandlerTask's poll branch
                    // raises, so its three-failure threshold counts from zero again.
                    app.pollFailures = 0;
                    app.message = "";
                    app.isError = false;
                    app.notifyListeners();
                    ToggleState pollState = app.toggle;
                    // The interval ends up between 10 and 60 seconds, because the inner max
                    // already lifts it to at least 10. For example, poll_after 5 gives 10, 120
                    // gives 60, and a missing value gives 30.
                    int max = Math.max(10, result.optInt("poll_after", 30));
                    app.schedulePoll(pollState.count = Math.max(3, Math.min(60, max)));
                    return;
                }
                return;
            }
            case 3: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    app.payDeliveryBusy = false;
                    // The message below reads `freeDeliveryEnabled` and `freeDeliveryFunded`, so
                    // the settings must be applied first. The three outcomes are: disabled;
                    // enabled and funded; enabled but not funded.
                    app.applyWallet(result);
                    app.message = !app.walletOn ? "التوصيل رجع على الزبون" : app.walletEnough ? "🎁 الطلبات الجاية توصيلها من رصيدك" : "🎁 شغّال — بس رصيدك ما بيكفي، الطلبات بتضل عادية";
                    app.isError = false;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 4: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                // A null dashboard result is ignored, and the previous dashboard stays shown.
                if (generation == app.generation && result != null) {
                    app.closureData = result;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            case 5: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    app.adSubmitting = false;
                    JSONObject ads = result.optJSONObject("ads");
                    // Ads are replaced only when the response includes them; otherwise the current
                    // ads are kept while the status still reports success.
                    if (ads != null) {
                        app.ads = ads;
                    }
                    app.message = "أُرسل إعلانك — بانتظار اعتماد الإدارة";
                    app.isError = false;
                    app.notifyListeners();
                    return;
                }
                return;
            }
            default: {
                BoxitApp app = this.app;
                long generation = this.generation;
                JSONObject result = this.result;
                if (generation == app.generation) {
                    app.adSubmitting = false;
                    JSONObject ads = result.optJSONObject("ads");
                    if (ads != null) {
                        app.ads = ads;
                    }
                    app.message = "أُرسل طلب التجديد — بانتظار اعتماد الإدارة";
                    app.isError = false;
                    app.notifyListeners();
                    return;
                }
                return;
            }
        }
    }
}
