/*
 * Implements JsonTask by POSTing the stored body to /wallet/resolve with the stored token and
 * returning the server's JSON reply. The call is synchronous, so it belongs inside a background
 * task such as NetworkTask kind 0.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/**
 * Resolves a wallet through the API.
 */
public final class WalletResolver implements JsonTask {
                public final BoxitApp app;
                public final JSONObject body;
                public final String token;

                public WalletResolver(final BoxitApp app, final JSONObject body,
                                            final String token) {
                    this.app = app;
                    this.body = body;
                    this.token = token;
                }

                @Override
                public JSONObject run() throws Exception {
                    return app.deviceApi.request("POST", "/wallet/resolve", body, token, null);
                }
            }
