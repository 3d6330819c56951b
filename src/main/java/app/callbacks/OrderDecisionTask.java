/*
 * Applies the result of accepting or rejecting an order, but only if the app generation is
 * unchanged. It clears the decision-busy flag, drops that order from the pending requests, shows a
 * status and makes the alert service run its alert step again.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;

import java.util.ArrayList;

import app.util.CashbackRequest;

/** Applies the result of accepting or rejecting an order and refreshes the alert service. */
public final class OrderDecisionTask implements Runnable {

    private final BoxitApp app;
    private final long generation;
    private final String orderId;
    private final boolean accepted;
    private final int minutes;

    public OrderDecisionTask(int minutes, long generation, BoxitApp app, String orderId, boolean accepted) {
        this.app = app;
        this.generation = generation;
        this.orderId = orderId;
        this.accepted = accepted;
        this.minutes = minutes;
    }

    @Override
    public final void run() {
        if (this.generation == this.app.generation) {
            this.app.decisionInFlight = false;
            ArrayList kept = new ArrayList();

            // Builds a new list of every request whose id differs from orderId, so all
            // entries for the decided order are removed.
            for (Object row : this.app.pendingRequests) {
                CashbackRequest request = (CashbackRequest) row;
                if (!request.id.equals(this.orderId)) {
                    kept.add(request);
                }
            }

            this.app.pendingRequests = kept;
            // An accepted order with 15 minutes gives the text that includes 15. An accepted order
            // with 0 or fewer minutes gives the shorter text. A rejected order gives its own text.
            this.app.message = this.accepted ? (this.minutes > 0 ? "تأكّد الطلب (جاهز خلال " + this.minutes + " دقيقة) — انبعت للكباتن" : "تأكّد الطلب — انبعت للكباتن") : "انرفض الطلب";
            this.app.isError = false;
            this.app.notifyListeners();
            CbAlertService service = CbAlertService.instance;
            if (service != null) {
                // Removing the runnable first leaves at most one queued copy, and posting it again
                // makes it run promptly.
                service.handler.removeCallbacks(service.alertRunnable);
                service.handler.post(service.alertRunnable);
            }
        }
    }
}
