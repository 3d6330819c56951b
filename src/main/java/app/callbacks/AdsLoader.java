/*
 * Loads ads on a worker thread and parses them into cards for the given placement. It then posts a
 * ServerCallTask carrying the cards and the request id to the app handler.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.api.BoxitApi;

import java.util.ArrayList;

import org.json.JSONObject;

/** The home carousel's server call — GET /ads?placement=home; the parsed list is posted to the handler. */
public final class AdsLoader implements Runnable {
    public final BoxitApp app;
    public final String token;
    public final int placement;
    public final long requestId;

    public AdsLoader(int placement, long requestId, BoxitApp app, String token) {
        this.app = app;
        this.token = token;
        this.placement = placement;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // Any failure, whether in the request or in parsing, posts nothing, so the handler gets no
        // signal at all.
        try {
            // The path always asks for the home placement; the placement field only affects
            // parsing.
            JSONObject r = app.deviceApi.request("GET", "/ads?placement=home", null, token, null);
            ArrayList cards = BoxitApi.parseAds(r, placement);
            app.handler.post(new ServerCallTask(app, requestId, cards));
        } catch (Exception ignored) {
            // silently
        }
    }
}
