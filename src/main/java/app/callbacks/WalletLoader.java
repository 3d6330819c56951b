/*
 * Holds a token and a kind for one wallet GET and returns the server reply when run. It does no
 * threading of its own, so the caller of run decides which thread does the network work.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/** A server call that returns an {@link org.json.JSONObject}: 0 = the wallet code, any other = the wallet. */
public final class WalletLoader implements JsonTask {
    public final int kind;
    public final BoxitApp app;
    public final String token;

    public WalletLoader(BoxitApp app, String token, int kind) {
        this.kind = kind;
        this.app = app;
        this.token = token;
    }

    @Override
    public JSONObject run() throws Exception {
        switch (kind) {
            case 0: {
                // Neither path sends a body, and the reply is returned as is.
                return app.deviceApi.request("GET", "/wallet/my-code", null, token, null);
            }
            default: {
                return app.deviceApi.request("GET", "/wallet", null, token, null);
            }
        }
    }
}
