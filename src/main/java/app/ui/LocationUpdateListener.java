/*
 * Collects location fixes until sampling should stop. Each fix becomes a TimedLocation and is
 * compared with the one held in the shared holder, and a better one is stored and reported through
 * onUpdated. The one-element arrays are shared with the code that built the listener, so it sees
 * the same best sample and flags. After 15 s, or when a fresh valid fix is within 25 m, the
 * pending timeout task is cancelled and run at once.
 */
package app.ui;

import app.callbacks.ReceiverRegistry;
import app.device.BackgroundTask;
import app.util.AppUtils;
import app.util.TimedLocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

/** Keeps the best location sample; finishes early on a good fix or after 15 s. */
public final class LocationUpdateListener implements LocationListener {
    public final boolean[] done;
    public final TimedLocation[] holder;
    public final boolean[] changed;
    public final LocationSampleListener callback;
    public final long startTime;
    public final Handler handler;
    public final BackgroundTask timeoutTask;

    public LocationUpdateListener(boolean[] done, TimedLocation[] holder, boolean[] changed, LocationSampleListener callback, long startTime, Handler handler, BackgroundTask timeoutTask) {
        this.done = done;
        this.holder = holder;
        this.changed = changed;
        this.callback = callback;
        this.startTime = startTime;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public final void onLocationChanged(Location nl) {
        // Fixes arriving after done[0] is set are ignored.
        if (done[0]) return;
        TimedLocation cand = ReceiverRegistry.toLocationSample(nl);
        TimedLocation prev = holder[0];
        TimedLocation best = AppUtils.pickLatestLocation(prev, cand);
        if (best != prev) {
            holder[0] = best;
            // changed[0] records whether the newest fix itself became the best one.
            changed[0] = best == cand;
            callback.onUpdated(best);
        }
        TimedLocation cur = holder[0];
        boolean ready = changed[0];
        // startTime must come from SystemClock.elapsedRealtime. Started at 100000 with a fix at
        // 116000, elapsed is 16000, which ends sampling even with a poor fix.
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (elapsed >= 15_000L || (ready && AppUtils.isValidLocation(cur) && cur.radiusMeters <= 25)) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask.run();
        }
    }
    @Override public void onProviderDisabled(String p) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
}
