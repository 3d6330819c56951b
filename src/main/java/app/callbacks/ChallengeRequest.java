/*
 * Requests an OTP challenge on a worker thread and checks the returned challenge id. It then posts
 * one of two tasks to the app handler, both tagged with the request id: a ServerReply carrying the
 * id and the full reply, or an ErrorHandlerTask with code 1.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/** Requests an OTP challenge off the UI thread and posts the reply (or the error) to the handler. */
public final class ChallengeRequest implements Runnable {
    public final BoxitApp app;
    public final String phone, code, device;
    public final boolean remember;  public final long requestId;

    public ChallengeRequest(BoxitApp app, String phone, String code, String device, boolean remember, long requestId) {
        this.app = app;
        this.phone = phone;
        this.code = code;
        this.device = device;
        this.remember = remember;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        final Handler h = app.handler;
        try {
            JSONObject r = app.deviceApi.requestOtp(phone, code, device, remember);
            // getString throws when challenge_id is missing, which sends the request down the same
            // error path.
            String challengeId = r.getString("challenge_id");
            // Only exactly 32 lowercase hex characters pass. Uppercase letters or any other length
            // throw and are reported through ErrorHandlerTask code 1.
            if (!challengeId.matches("[0-9a-f]{32}")) throw new IllegalArgumentException();   // strict shape
            h.post(new ServerReply(app, requestId, challengeId, r));
        } catch (final Exception e) { h.post(new ErrorHandlerTask(app, requestId, e, 1)); }
    }
}
