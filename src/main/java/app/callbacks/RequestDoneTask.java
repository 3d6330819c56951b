/*
 * Applies the result of a finished background request to BoxitApp state when run on the main
 * thread. The kind chosen at construction selects one of three updates, and each is applied only
 * when the stored token still equals app.requestToken, so results of an outdated request are
 * dropped.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

public final class RequestDoneTask implements Runnable {

    public final int kind;
    public final BoxitApp app;
    public final long token;

    public RequestDoneTask(BoxitApp parentApp, long pairingToken, int type) {
        this.kind = type;
        this.app = parentApp;
        this.token = pairingToken;
    }

    @Override
    public final void run() {
        // Kind 0 clears the notice without notifying listeners; kind 1 ends an ad submission; any
        // other kind marks the referral as linked.
        switch (this.kind) {
            case 0:
                BoxitApp AppInstance = this.app;
                if (this.token == AppInstance.generation) {
                    AppInstance.message = "";
                    AppInstance.isError = false;
                    break;
                }
                break;
            case 1:
                BoxitApp AppInstance2 = this.app;
                if (this.token == AppInstance2.generation) {
                    AppInstance2.adSubmitting = false;
                    AppInstance2.message = "أُرسل إعلانك — بانتظار اعتماد الإدارة";
                    AppInstance2.busy = false;
                    // Listeners are notified only after busy is cleared, so they see the final
                    // state.
                    AppInstance2.notifyListeners();
                    break;
                }
                break;
            default:
                BoxitApp AppInstance3 = this.app;
                if (this.token == AppInstance3.generation) {
                    AppInstance3.referralBound = true;
                    AppInstance3.referralLinking = false;
                    AppInstance3.message = "رُبط حسابك برمز الإحالة";
                    AppInstance3.busy = false;
                    AppInstance3.notifyListeners();
                    // A refresh is posted only while the session is active.
                    if (AppInstance3.toggle.enabled) {
                        AppInstance3.handler.post(AppInstance3.refreshTask);
                        break;
                    }
                }
                break;
        }
    }
}
