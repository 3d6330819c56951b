/*
 * Worker-thread step for setting an order's prep time. It posts the minutes as prep_minutes to the
 * order. On success it posts PrepTimeNotifier with the same minutes and request id to the handler;
 * on failure it posts ErrorHandlerTask code 11.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

/** POST /orders/{id}/prep off the UI thread; the result is posted to the handler. */
public final class PrepTimeUpdater implements Runnable {
    public final int minutes;
    public final String orderId, token;
    public final BoxitApp app;
    public final long requestId;

    public PrepTimeUpdater(int minutes, long requestId, BoxitApp app, String orderId, String token) {
        this.app = app;
        this.minutes = minutes;
        this.orderId = orderId;
        this.token = token;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        final int minutes = this.minutes;
        final String orderId = this.orderId, token = this.token;
        final long requestId = this.requestId;
        final BoxitApp app = this.app;
        final Handler h = app.handler;
        try {
            // JSONObject.put declares JSONException, so building the body also sits inside the
            // try.
            JSONObject b = new JSONObject();
            b.put("prep_minutes", minutes);
            app.deviceApi.request("POST", "/orders/" + orderId + "/prep", b, token, null);
            // The notifier is posted only after the request returns; the reply itself is not read.
            h.post(new PrepTimeNotifier(app, requestId, minutes));
        } catch (final Exception e) { h.post(new ErrorHandlerTask(app, requestId, e, 11)); }
    }
}
