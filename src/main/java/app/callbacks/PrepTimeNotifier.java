/*
 * Second step after PrepTimeUpdater: it checks the generation, then writes a success status that
 * includes the minutes and refreshes.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

/** Reports the recorded prep time on the handler thread and, with dispatch enabled, posts a refresh. */
public final class PrepTimeNotifier implements Runnable {
    public final int minutes;
    public final BoxitApp app;
    public final long requestId;

    public PrepTimeNotifier(BoxitApp app, long requestId, int minutes) {
        this.app = app;
        this.requestId = requestId;
        this.minutes = minutes;
    }

    @Override
    public void run() {
        // A stale reply is dropped so it cannot overwrite status from a newer request.
        if (requestId != app.generation) return;
        app.message = "سُجّلت مدة التجهيز: " + minutes + " دقيقة";
        app.isError = false;
        app.notifyListeners();
        // refreshRunnable is posted rather than run, so it executes after this task finishes.
        if (app.toggle.enabled) app.handler.post(app.refreshTask);
    }
}
