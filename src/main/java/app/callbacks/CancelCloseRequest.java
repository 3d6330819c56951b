/*
 * Sends the cancellation for one close request as a POST with an empty JSON body. The load
 * argument is passed through as the request's token, and the server reply is returned unchanged.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/** Server call: POST /restaurant/close-requests/{id}/cancel. */
public final class CancelCloseRequest implements JsonSource {
    public final BoxitApp app;
    public final long requestId;

    public CancelCloseRequest(BoxitApp app, long requestId) {
        this.app = app;
        this.requestId = requestId;
    }

    @Override
    public JSONObject load(String token) throws Exception {
        // requestId is concatenated straight into the path.
        return app.deviceApi.request("POST", "/restaurant/close-requests/" + requestId + "/cancel",
                new JSONObject(), token, null);
    }

}
