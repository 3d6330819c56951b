/*
 * Applies a failed background request to the app on the main thread, and does nothing if the app's
 * generation has changed since the request began. Kind 0 clears the request-busy flag and passes
 * the error to the app's request error display. Any other kind clears the action-busy flag and
 * shows the failure as an error status.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.api.ApiException;

/** Applies a failed request's outcome on the main thread, if it still belongs to the current generation. */
public final class AppErrorTask implements Runnable {

    /**
     * A value of 0 selects the request path. Every other value selects the action path.
     */
    private final int kind;

    private final BoxitApp app;
    private final long generation;
    private final Exception error;
    private final String message;

    public AppErrorTask(BoxitApp app, long generation, Exception error, String message, int kind) {
        this.kind = kind;
        this.app = app;
        this.generation = generation;
        this.error = error;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (this.generation == this.app.generation) {
                    this.app.busy = false;
                    this.app.handleError(this.error, this.message);
                    return;
                }
                return;
            default:
                if (this.generation == this.app.generation) {
                    this.app.actionInFlight = false;
                    // An ApiException shows its own message. Any other exception falls back to the
                    // message given at construction.
                    this.app.message = (this.error instanceof ApiException) ? this.error.getMessage() : this.message;
                    this.app.isError = true;
                    this.app.notifyListeners();
                    return;
                }
                return;
        }
    }
}
