/*
 * Runs one POST call chosen by kind and posts the outcome to the app's main handler, together with
 * the generation captured at construction. Kind 0 sends a wallet transfer, 1 stores a location, 2
 * sends a profile and 3 sends an ad, with or without an image. Successes go to AppStateTask,
 * RequestDoneTask or ServerReply. Every failure goes to ErrorHandlerTask with a kind number that
 * differs for each call.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/**
 * Background API calls (wallet transfer, store location, profile, ad request) that post their result
 * back to the main thread.
 */
public final class ApiRequestTask implements Runnable {

    private final int kind;

    private final BoxitApp app;
    private final String mode;
    private final JSONObject payload;
    private final String token;
    private final long generation;

    /**
     * Always builds kind 3. Its string goes into mode, which kind 3 treats as optional image data.
     */
    public ApiRequestTask(BoxitApp app, String imageBase64, JSONObject payload, String token, long generation) {
        this.kind = 3;
        this.app = app;
        this.mode = imageBase64;
        this.payload = payload;
        this.token = token;
        this.generation = generation;
    }

    /**
     * Always builds kind 2. The session token goes into mode, which kind 2 passes as the fourth
     * request argument. The saved name goes into token; it is not sent but is handed to ServerReply.
     */
    public ApiRequestTask(BoxitApp app, JSONObject payload, String token, long generation, String name) {
        this.kind = 2;
        this.app = app;
        this.payload = payload;
        this.mode = token;
        this.generation = generation;
        this.token = name;
    }

    /**
     * Lets the caller choose the kind, as kinds 0 and 1 require.
     */
    public ApiRequestTask(BoxitApp app, JSONObject body, String code, String token, long generation, int kind) {
        this.kind = kind;
        this.app = app;
        this.payload = body;
        this.mode = code;
        this.token = token;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                JSONObject body = this.payload;
                String token = this.mode;
                String intentId = this.token;
                long gen = this.generation;
                BoxitApp app = this.app;
                Handler mainHandler = app.handler;
                try {
                    // Here mode and token fill the fourth and fifth argument slots. The other
                    // kinds pass a single string fourth and null fifth.
                    JSONObject res = app.deviceApi.request("POST", "/wallet/transfers", body, token, intentId);
                    mainHandler.post(new AppStateTask(app, gen, res, 0));
                } catch (Exception error) {
                    mainHandler.post(new ErrorHandlerTask(app, gen, error, 0));
                }
                return;
            case 1:
                JSONObject location = this.payload;
                String source = this.mode;
                String token2 = this.token;
                long gen2 = this.generation;
                BoxitApp app2 = this.app;
                Handler mainHandler2 = app2.handler;
                try {
                    JSONObject storeBody = new JSONObject();
                    storeBody.put("location", location);
                    // Any source other than "auto", including null, is sent as "button".
                    storeBody.put("source", "auto".equals(source) ? "auto" : "button");
                    JSONObject res2 = app2.deviceApi.request("POST", "/store-location", storeBody, token2, null);
                    mainHandler2.post(new AppStateTask(app2, gen2, res2, 1));
                } catch (Exception error2) {
                    mainHandler2.post(new ErrorHandlerTask(app2, gen2, error2, 3));
                }
                return;
            case 2:
                JSONObject req = this.payload;
                String token3 = this.mode;
                long gen3 = this.generation;
                String name = this.token;
                BoxitApp app3 = this.app;
                Handler mainHandler3 = app3.handler;
                try {
                    JSONObject res3 = app3.deviceApi.request("POST", "/profile", req, token3, null);
                    mainHandler3.post(new ServerReply(app3, gen3, res3, name));
                } catch (Exception error3) {
                    mainHandler3.post(new ErrorHandlerTask(app3, gen3, error3, 6));
                }
                return;
            default:
                String tok4 = this.token;
                BoxitApp app4 = this.app;
                Handler mainHandler4 = app4.handler;
                String img = this.mode;
                JSONObject adBody = this.payload;
                long gen4 = this.generation;
                try {
                    // A non-null image is added to the caller's payload object itself and switches
                    // the path to /ads/image. A null image sends to plain /ads.
                    if (img != null) {
                        adBody.put("image_base64", img);
                    }
                    app4.deviceApi.request("POST", img == null ? "/ads" : "/ads/image", adBody, tok4, null);
                    // The response body is not used; only success is reported.
                    mainHandler4.post(new RequestDoneTask(app4, gen4, 1));
                } catch (Exception error4) {
                    mainHandler4.post(new ErrorHandlerTask(app4, gen4, error4, 12));
                }
        }
    }
}
