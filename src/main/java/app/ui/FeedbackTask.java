/*
 * Runnable that passes a message to BoxitApp.onScanned only if the camera it was built for is
 * still running, still on the same generation and still has a listener; mode 3 also calls
 * performHapticFeedback(KEYBOARD_TAP) first.
 */
package app.ui;

import android.view.HapticFeedbackConstants;

public final class FeedbackTask implements Runnable {
    public final CameraPreview camera;
    public final int token;
    public final int mode;
    public final String message;

    public FeedbackTask(CameraPreview camera, int token, int mode, String message) {
        this.camera = camera;
        this.token = token;
        this.mode = mode;
        this.message = message;
    }

    @Override
    public final void run() {
        // Ignore results from a stale or stopped camera session.
        if (token != camera.generation || !camera.running || camera.listener == null) {
            return;
        }

        if (mode == 3) {
            camera.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            camera.listener.activity.app.onScanned(message);
        } else {
            camera.listener.activity.app.onScanned(message);
        }
    }
}
