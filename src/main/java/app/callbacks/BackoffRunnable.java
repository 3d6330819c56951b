/*
 * Schedules the next refresh attempt with a growing delay. It updates the retry bookkeeping held
 * on BoxitApp and re-posts its refreshCallback on its handler.
 */
package app.callbacks;

import android.os.Handler;
import android.os.SystemClock;

import app.util.AppUtils;

import com.selvalor.boxit.BoxitApp;

public final class BackoffRunnable implements Runnable {
    public final BoxitApp app;
    public final boolean requireMatch;
    public final long generation;

    public BackoffRunnable(BoxitApp app, boolean requireMatch, long generation) {
        this.app = app;
        this.requireMatch = requireMatch;
        this.generation = generation;
    }

    @Override
    public final void run() {
        long[] delays = AppUtils.RETRY_DELAYS_MS;
        BoxitApp boxitApp = this.app;
        Runnable runnable = boxitApp.updateCheckTask;
        Handler handler = boxitApp.handler;
        // With requireMatch set, the runnable acts only if its generation still equals the app's, so
        // an outdated attempt does nothing.
        if (!this.requireMatch || this.generation == boxitApp.generation) {
            boxitApp.retryCount++;
            // The delay index is min(retryCount, 3) - 1. A count of 0 becomes 1 and uses
            // RETRY_DELAYS_MS[0], the second retry uses [1], and the third and later retries all
            // use [2].
            boxitApp.lastRetryTime = SystemClock.elapsedRealtime() + (boxitApp.retryCount <= 0 ? 0L : delays[Math.min(boxitApp.retryCount, 3) - 1]);
            boxitApp.lastCheckTime = 0L;
            // Removing first leaves at most one pending refresh on the handler.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, boxitApp.retryCount > 0 ? delays[Math.min(boxitApp.retryCount, 3) - 1] : 0L);
        }
    }
}
