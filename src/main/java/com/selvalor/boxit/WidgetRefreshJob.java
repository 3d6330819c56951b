/*
 * Runs as a scheduled job that refreshes widget data by asking the app to sync when it is ready
 * and holds a restaurant account, and otherwise finishes the callback at once. A callback reports
 * completion through shared flag arrays, a timeout task ends the job if no reply arrives, and
 * SelvalorWidget.recordPulse records the outcome.
 */
package com.selvalor.boxit;

import app.callbacks.BackgroundTask;
import app.callbacks.WidgetRefreshCallback;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.util.AppUtils;

/**
 * مهمة خلفية تجدّد بيانات الودجت: تطلب مزامنة من التطبيق إذا كان جاهزاً، وإلا تحدّث الودجت فوراً،
 * مع حدّ زمني ينهي المهمة لو تأخر الرد.
 */
public final class WidgetRefreshJob extends JobService {
    /**
     * Two minutes for the sync reply before the timeout task runs.
     */
    static final int TIMEOUT_MS = 120_000;

    /**
     * Non-null while a job is outstanding; onStopJob compares it by identity with the job being
     * stopped.
     */
    public JobParameters jobParams;
    public BackgroundTask timeout;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override public final boolean onStartJob(JobParameters params) {
        BoxitApp app = (BoxitApp) getApplication();
        jobParams = params;
        // Kept in a field so a synchronous finish or onStopJob can cancel it.
        BackgroundTask task = timeout = new BackgroundTask(this, app, params);
        handler.postDelayed(task, TIMEOUT_MS);
        // true طول تنفيذ onStartJob
        boolean[] inProgress = { true };
        // [0] انتهت المزامنة، [1] نجحت
        boolean[] result = { false, false };
        WidgetRefreshCallback syncCb = new WidgetRefreshCallback(this, inProgress, result, app, params);
        // مزامنة سابقة ما زالت معلّقة: تُنهى بفشل
        WidgetRefreshCallback stale = app.backgroundWatch;
        // Only one sync callback may be registered; an older one is detached and finished as
        // failed.
        if (stale != null) { app.backgroundWatch = null; stale.resume(false); }
        // Sync is requested only when the app is ready, has an engine and a restaurant account,
        // and no sync is active or pending.
        boolean usable = app.hasSession()
            && app.deviceApi != null && AppUtils.isRestaurantType(app.role)
            && !app.toggle.enabled && !app.isSyncPending();
        if (usable) {
            app.backgroundWatch = syncCb;
            app.syncDispatch();
        } else {
            // When sync is not possible, the callback is finished immediately with true instead.
            syncCb.resume(true);
        }
        // Marks the end of the synchronous part, as the inProgress flag describes.
        inProgress[0] = false;
        // Returning true keeps the job alive; otherwise it finished synchronously, so the timeout
        // is cancelled, the outcome is recorded, and false reports the work done.
        if (!result[0]) {
            return true; // المزامنة جارية: الرد أو الحد الزمني ينهي المهمة لاحقاً
        }
        jobParams = null;
        handler.removeCallbacks(timeout);
        SelvalorWidget.recordPulse(app, result[1]);
        return false;
    }

    @Override public final boolean onStopJob(JobParameters params) {
        BoxitApp app = (BoxitApp) getApplication();
        // The outcome is recorded as failed only for the job currently tracked.
        if (jobParams == params) {
            // Detaches the callback so a late sync reply is not routed to this job.
            app.backgroundWatch = null;
            jobParams = null;
            if (timeout != null) handler.removeCallbacks(timeout);
            SelvalorWidget.recordPulse(app, false);
        }
        return false;
    }
}
