/*
 * Runs one server call chosen by kind and posts its result to the app's main handler, with the
 * generation captured at construction. Kind 0 polls an OTP challenge, 1 reloads state, 2 reads
 * pending close requests and 3 renews ads. Kind 4 applies a loaded ad list, but only if the
 * generation is still current. The argument field holds a String or a list and is cast back for
 * each kind.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import app.api.BoxitApi;
import app.util.InputRules;

/** Background server calls (OTP status, state, close requests, ad renewal) and applying a loaded ad list. */
public final class ServerCallTask implements Runnable {

    private final int kind;
    private final BoxitApp app;
    private final Serializable argument;
    private final long generation;

    /**
     * Use this constructor only for kinds 0 to 3, which read argument as a String.
     */
    public ServerCallTask(int kind, long generation, BoxitApp app, String code) {
        this.kind = kind;
        this.app = app;
        this.argument = code;
        this.generation = generation;
    }

    public ServerCallTask(BoxitApp app, long generation, ArrayList cards) {
        this.kind = 4;
        this.app = app;
        this.generation = generation;
        this.argument = cards;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String id = (String) this.argument;
                BoxitApp app = this.app;
                String challenge = "";
                try {
                    BoxitApi api = app.deviceApi;
                    // The device key is sent with the challenge id. A response without a state
                    // field yields "".
                    challenge = api.request("POST", "/otp/status", BoxitApi.jsonOf(new String[]{"challenge_id", id,
                            "device_key", (String) api.store}), null, null).optString("state", "");
                } catch (Exception ignored) {
                }
                // This is posted even after a failed call, with challenge left as "", so the main
                // thread always gets an answer.
                app.handler.post(new VerifyStatusTask(0, this.generation, app, id, challenge));
                return;
            case 1:
                String tok = (String) this.argument;
                long gen2 = this.generation;
                BoxitApp b2 = this.app;
                Handler mainHandler2 = b2.handler;
                try {
                    JSONObject state = b2.deviceApi.request("GET", "/state", null, tok, null);
                    mainHandler2.post(new AppStateTask(b2, gen2, state, 2));
                } catch (Exception error) {
                    mainHandler2.post(new ErrorHandlerTask(b2, gen2, error, 5));
                }
                return;
            case 2:
                String scope = (String) this.argument;
                long gen = this.generation;
                BoxitApp app2 = this.app;
                try {
                    JSONObject pending = app2.deviceApi.request("GET", "/restaurant/close-requests", null, scope, null)
                            .optJSONObject("closure");
                    app2.handler.post(new AppStateTask(app2, gen, pending, 4));
                    return;
                } catch (Exception ignored2) {
                    // A failed request posts nothing, so the main thread receives no result for
                    // this call.
                    return;
                }
            case 3:
                String token3 = (String) this.argument;
                long gen3 = this.generation;
                BoxitApp app3 = this.app;
                Handler mainHandler3 = app3.handler;
                try {
                    JSONObject ads = app3.deviceApi.request("POST", "/ads/renew", new JSONObject(), token3, null);
                    mainHandler3.post(new AppStateTask(app3, gen3, ads, 6));
                    return;
                } catch (Exception error3) {
                    mainHandler3.post(new ErrorHandlerTask(app3, gen3, error3, 15));
                    return;
                }
            default:
                ArrayList banners = (ArrayList) this.argument;
                BoxitApp app4 = this.app;
                // Cards loaded under an older generation are dropped.
                if (this.generation == app4.generation) {
                    app4.adList = banners;
                    // adCards keeps the list as passed in. displayedCards holds whatever
                    // addCharityBanner returns for that list and the current charityPct.
                    app4.adItems = InputRules.addCharityBanner(banners, app4.charityPct);
                    app4.notifyListeners();
                }
        }
    }
}
