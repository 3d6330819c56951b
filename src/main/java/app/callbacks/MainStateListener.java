/*
 * Location callback for MainActivity's sign-in location request: the final fix (which may be null)
 * goes to BoxitApp.onLocationResult. CameraPreview keeps one only to reach the activity.
 */
package app.callbacks;

import app.ui.LocationSampleListener;
import app.util.TimedLocation;

import com.selvalor.boxit.MainActivity;

public final class MainStateListener implements LocationSampleListener {
    public final MainActivity activity;

    public MainStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdated(TimedLocation best) {
        // Intermediate samples are not shown; only the final result counts.
    }

    @Override
    public void onSelected(TimedLocation winner, int status) {
        // Status 2 means no location provider is on: the login screen then says location is off
        // and its button opens the settings. A fix is kept and remembered as last_loc.
        activity.app.locationStale = status == 2;
        activity.app.setLocation(winner);
        activity.app.onLocationResult(winner);
    }
}
