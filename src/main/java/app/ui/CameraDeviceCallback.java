/*
 * Handles camera device state for one session generation. On open, it sizes the preview texture,
 * builds a request that targets both the preview surface and the image reader surface, and creates
 * a capture session handled by SessionCallback. Disconnects and errors close the device. Every
 * callback compares its generation with the controller's current one, so a superseded open
 * never writes to shared state.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import java.util.Arrays;

public final class CameraDeviceCallback extends CameraDevice.StateCallback {
    public final CameraPreview controller;

    public final int generation;

    public CameraDeviceCallback(CameraPreview controller, int generation) {
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        camera.close();
        // Only the current generation clears cameraDevice and retries; a stale callback just
        // closes its own device and leaves the newer session alone.
        if (generation == controller.generation) {
            controller.cameraDevice = null;
            controller.scheduleRetry(generation);
        }
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        if (generation == controller.generation) {
            controller.cameraDevice = null;
            controller.scheduleRetry(generation);
        }
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        // A device opened for an older generation is closed at once and is never stored.
        if (generation != controller.generation) {
            camera.close();
            return;
        }
        controller.cameraDevice = camera;
        try {
            SurfaceTexture texture = controller.textureView.getSurfaceTexture();
            // Without a surface texture or image reader there is nothing to stream to, so the
            // attempt goes to scheduleRetry instead.
            if (texture == null || controller.cameraDevice == null || controller.imageReader == null) {
                controller.scheduleRetry(generation);
                return;
            }
            // The texture buffer is set to previewSize before it is wrapped in a Surface.
            texture.setDefaultBufferSize(controller.previewSize.getWidth(), controller.previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            Surface readerSurface = controller.imageReader.getSurface();
            controller.previewSurface = previewSurface;
            CaptureRequest.Builder previewRequest = controller.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(previewSurface);
            previewRequest.addTarget(readerSurface);
            previewRequest.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The builder and generation go to SessionCallback, which starts the repeating request
            // once the session is configured.
            controller.cameraDevice.createCaptureSession(Arrays.asList(previewSurface, readerSurface),
                    new SessionCallback(controller, generation, previewRequest), controller.mainHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException exception) {
            // Access, state and argument failures all lead to a single retry for this generation.
            controller.scheduleRetry(generation);
        }
    }
}
