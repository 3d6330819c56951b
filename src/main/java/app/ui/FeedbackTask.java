/*
 * Runnable that passes a message to BoxitApp.onScanned only if the camera it was built for is
 * still running, still on the same generation and still has a listener; mode 3 also calls
 * performHapticFeedback(3) first.
 */
package app.ui;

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
        CameraPreview camera = this.camera;
        int safeToken = token;
        int safeMode = mode;
        String safeMessage = message;

        // Ignore results from a stale or stopped camera session.
        if (safeToken != camera.generation || !camera.running || camera.listener == null) {
            return;
        }

        if (safeMode == 3) {
            camera.performHapticFeedback(3);
            camera.listener.activity.app.onScanned(safeMessage);
        } else {
            camera.listener.activity.app.onScanned(safeMessage);
        }
    }
}
