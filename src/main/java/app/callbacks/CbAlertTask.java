/*
 * Drives CbAlertService: type 0 starts a one-time alert check, and any other type silences the
 * service. The check holds a wake lock, then either reports a null result immediately when no one
 * is logged in, or runs a BackgroundJob on the app executor. That job uses the current token and
 * generation, with an AlertHandler bound to the service as its callback.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.CbAlertService;

public final class CbAlertTask implements Runnable {
    public final int type;

    public final CbAlertService service;

    public CbAlertTask(CbAlertService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // The `silenced` flag is set before any work, so while it stays true, later runs
                // of this task do nothing.
                if (!service.silenced) {
                    service.silenced = true;
                    if (service.wakeLock != null) {
                        // The timed acquire releases the wake lock by itself after 60 000 ms if it
                        // is not released earlier.
                        service.wakeLock.acquire(60000L);
                    }
                    BoxitApp app = (BoxitApp) service.getApplication();
                    AlertHandler alertHandler = new AlertHandler(service);
                    // With no logged-in user there is nothing to query, so the handler gets a null
                    // result directly.
                    if (!app.hasSession()) {
                        alertHandler.onAlertResult(null);
                        return;
                    }
                    app.executor.execute(new BackgroundJob(app, app.sessionToken, app.generation, alertHandler));
                    return;
                }
                return;
            }
            default:
                this.service.silence();
                return;
        }
    }
}
