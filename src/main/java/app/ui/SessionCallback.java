/*
 * Receives capture-session results for one camera generation and, once the session is configured,
 * starts the repeating request built by CameraDeviceCallback. A configuration failure or a request
 * error falls back to scheduleRetry with the same generation.
 */
package app.ui;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public final class SessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraPreview controller;
    public final int generation;
    public final CaptureRequest.Builder requestBuilder;

    public SessionCallback(CameraPreview controller, int generation, CaptureRequest.Builder requestBuilder) {
        this.controller = controller;
        this.generation = generation;
        this.requestBuilder = requestBuilder;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        controller.scheduleRetry(generation);
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // A session that finishes configuring after the generation has moved on, or after the
        // device was cleared, is closed and not stored, so only the current session becomes
        // captureSession.
        if (generation != controller.generation || controller.cameraDevice == null) {
            session.close();
            return;
        }
        controller.captureSession = session;
        try {
            session.setRepeatingRequest(requestBuilder.build(), null, controller.cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException exception) {
            controller.scheduleRetry(generation);
        }
    }
}
