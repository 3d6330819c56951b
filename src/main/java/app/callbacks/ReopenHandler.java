/*
 * One object covers three jobs. load sends the reopen POST with the given token. applyState writes
 * the resulting status into BoxitApp and refreshes. onResult merges a location fix into
 * app.lastLocation.
 */
package app.callbacks;

import com.selvalor.boxit.BoxitApp;

import app.ui.ResultCallback;
import app.util.AppUtils;
import app.util.TimedLocation;

import org.json.JSONObject;

/** The reopen server call (POST /restaurant/reopen), its status apply and the location applier. */
public final class ReopenHandler implements JsonSource, ResultCallback {
    public final int kind;
    public final BoxitApp app;

    public ReopenHandler(BoxitApp app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    /** The reopen call. */
    @Override
    public JSONObject load(String checkSum) throws Exception {
        return app.deviceApi.request("POST", "/restaurant/reopen", new JSONObject(), checkSum, null);
    }

    /** Stores the restaurant status; when reopened, also clears the close-request flags. */
    public void applyState(String st, boolean reopened, boolean pending) {
        app.updateMessage = st;
        // The close-request flags change only on reopen. approvalNeeded becomes the inverse of
        // pending, so reopened with pending false sets it to true.
        if (reopened) { app.downloading = false; app.updateReady = !pending; }
        app.notifyListeners();
    }

    /** Keep the fresher fix. */
    @Override
    public void onResult(TimedLocation l) {
        // The stored fix is always replaced by whatever pickLatestLocation returns for the old and
        // new values.
        app.lastLocation = AppUtils.pickLatestLocation(app.lastLocation, l);
    }
}
