/*
 * Applies the result of a finished background request to BoxitApp state when run on the main
 * thread. The kind chosen at construction selects one of three updates, and each is applied only
 * when the stored generation still equals app.generation, so results of an outdated request are
 * dropped.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

public final class RequestDoneTask implements Runnable {

    public final int kind;
    public final BoxitApp app;
    public final long generation;

    public RequestDoneTask(BoxitApp parentApp, long generation, int type) {
        this.kind = type;
        this.app = parentApp;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // Kind 0 clears the notice without notifying listeners; kind 1 ends an ad submission; any
        // other kind marks the referral as linked.
        switch (this.kind) {
            case 0:
                if (this.generation == this.app.generation) {
                    this.app.message = "";
                    this.app.isError = false;
                    break;
                }
                break;
            case 1:
                if (this.generation == this.app.generation) {
                    this.app.adSubmitting = false;
                    this.app.message = "أُرسل إعلانك — بانتظار اعتماد الإدارة";
                    this.app.busy = false;
                    // Listeners are notified only after busy is cleared, so they see the final
                    // state.
                    this.app.notifyListeners();
                    break;
                }
                break;
            default:
                if (this.generation == this.app.generation) {
                    this.app.referralBound = true;
                    this.app.referralLinking = false;
                    this.app.message = "رُبط حسابك برمز الإحالة";
                    this.app.busy = false;
                    this.app.notifyListeners();
                    // A refresh is posted only while the session is active.
                    if (this.app.toggle.enabled) {
                        this.app.handler.post(this.app.refreshTask);
                        break;
                    }
                }
                break;
        }
    }
}
