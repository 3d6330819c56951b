/*
 * Receives location sampling progress: onUpdated for each better sample, then onSelected once at
 * the end with a status code.
 */
package app.ui;

import app.util.TimedLocation;

public interface LocationSampleListener {
    /**
     * Called whenever a better location sample is found.
     */
    void onUpdated(TimedLocation best);

    /**
     * Called when sampling ends, with the chosen location (may be null) and a status code.
     */
    void onSelected(TimedLocation winner, int status);
}
