/*
 * Sends an approve or reject decision for one order to the server and posts the outcome back to
 * the main handler. The app generation given at construction is passed on to both the success and
 * the error task.
 */
package app.callbacks;

import android.os.Handler;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONObject;

public final class OrderDecisionRequest implements Runnable {

    public final BoxitApp app;
    public final boolean approve;
    public final String authToken;
    public final String orderId;
    public final long generation;
    public final int prepMinutes;

    public OrderDecisionRequest(
            BoxitApp parentApp, boolean isApprove,
            int prepTimeMinutes, String targetOrderId,
            String authToken, long generation) {
        this.app = parentApp;
        this.approve = isApprove;
        this.prepMinutes = prepTimeMinutes;
        this.orderId = targetOrderId;
        this.authToken = authToken;
        this.generation = generation;
    }

    @Override
    public final void run() {
        Handler mainHandler = app.handler;
        try {
            JSONObject body = new JSONObject();
            boolean isApprove = this.approve;
            int prepTime = this.prepMinutes;
            // prep_minutes is sent only when approving with a positive value; a rejection always
            // sends an empty body.
            if (isApprove && prepTime > 0) {
                body.put("prep_minutes", prepTime);
            }
            // The path ends in /approve or /reject according to approve.
            app.deviceApi.request(
                    "POST",
                    "/restaurant/cb-orders/" + orderId + (isApprove ? "/approve" : "/reject"),
                    body, authToken, null);
            // Posted only after request returns without throwing.
            mainHandler.post(new OrderDecisionTask(prepTime, generation, app, orderId, isApprove));
        } catch (Exception e) {
            // Any exception, from building the body or from the request, is reported through
            // ErrorHandlerTask with kind 7.
            mainHandler.post(new ErrorHandlerTask(app, generation, e, 7));
        }
    }
}
