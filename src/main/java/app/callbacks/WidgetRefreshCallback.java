/*
 * Reports the end of a widget refresh for one job run. While pendingFlags[0] is set, the outcome
 * is only stored in resultFlags for later use. Otherwise the job is finished, its scheduled
 * refresh task is removed and the pulse is recorded. The flag arrays are shared with the caller,
 * so the caller sees the writes made here.
 */
package app.callbacks;

import android.app.job.JobParameters;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.SelvalorWidget;
import com.selvalor.boxit.WidgetRefreshJob;

/** Finishes the widget refresh job, or records the result while the job is still pending. */
public final class WidgetRefreshCallback {

    private final WidgetRefreshJob job;
    private final boolean[] pendingFlags;
    private final boolean[] resultFlags;
    private final BoxitApp app;
    private final JobParameters params;

    public WidgetRefreshCallback(WidgetRefreshJob job, boolean[] pendingFlags, boolean[] resultFlags, BoxitApp app,
                                 JobParameters params) {
        this.job = job;
        this.pendingFlags = pendingFlags;
        this.resultFlags = resultFlags;
        this.app = app;
        this.params = params;
    }

    public final void resume(boolean byAuto) {
        if (this.pendingFlags[0]) {
            // Index 0 marks that a result exists, and index 1 keeps the byAuto value.
            this.resultFlags[0] = true;
            this.resultFlags[1] = byAuto;
        } else {
            // If jobParams has been cleared or replaced by another run, this callback must not
            // finish the job.
            if (this.job.jobParams != this.params) {
                return;
            }
            this.job.jobParams = null;
            if (this.job.timeout != null) {
                this.job.handler.removeCallbacks(this.job.timeout);
            }
            // Passing false tells the job scheduler not to reschedule this run.
            this.job.jobFinished(this.params, false);
            SelvalorWidget.recordPulse(this.app, byAuto);
        }
    }
}
