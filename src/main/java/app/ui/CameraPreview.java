/*
 * Shows a live camera preview in a frame layout, with a FocusFrameView drawn over a TextureView,
 * and delivers YUV frames to a FrameListener through an ImageReader. The TextureView's surface
 * callbacks drive the lifecycle. An available surface calls openCamera when running is set, and a
 * destroyed surface or a detach from the window calls closeCamera. openCamera picks a camera and
 * sizes, then hands the device open to CameraDeviceCallback; every failure path posts a retry on
 * the main thread instead. The generation counter ties each open attempt to one running period,
 * and updateTransform rescales the preview whenever the surface or rotation changes.
 */
package app.ui;

import app.callbacks.MainStateListener;
import app.callbacks.UiTask;
import app.util.AppUtils;
import app.util.RateGate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selvalor.boxit.MainActivity;

import java.util.concurrent.ExecutorService;

public final class CameraPreview extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Flag passed to every retry task created by scheduleRetry.
     */
    public static final int DEFAULT_FLAG = 0;

    public MainStateListener listener;
    public final TextureView textureView;

    // Camera state; the volatile fields are read from more than one thread.
    public volatile boolean running;
    // Incremented on every close.
    public volatile int generation;
    public volatile ExecutorService executor;
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public Surface previewSurface;
    public byte[] frameBuffer;
    public Size previewSize;
    public boolean frontFacing;
    /**
     * Default used until openCamera reads SENSOR_ORIENTATION; a missing value also falls back to
     * 90.
     */
    public int sensorOrientation = 90;
    /**
     * Main-thread handler used for retries, UI tasks and the camera device callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile RateGate rateGate = new RateGate();

    public CameraPreview(MainActivity activity) {
        super(activity);
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(this);
        // The texture is hidden from accessibility so that the container's own content description
        // is what gets announced.
        textureView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(
                textureView,
                new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the texture so the FrameLayout draws the overlay on top of the preview.
        addView(
                new FocusFrameView(activity),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentDescription("كاميرا مسح رمز QR");
        setBackgroundColor(0xFF000000);
    }

    /** Turns the camera's sizes into {width, height} pairs. */
    public static int[][] toSizeArray(Size[] sizes) {
        // A null size list becomes an empty array rather than null, so callers always receive an
        // array.
        if (sizes == null) return new int[0][];
        int[][] pairs = new int[sizes.length][];
        for (int i = 0; i < sizes.length; ++i) pairs[i] = new int[] { sizes[i].getWidth(), sizes[i].getHeight() };
        return pairs;
    }

    public final void scheduleRetry(final int generation) {
        // The retry runs later on the main thread and carries the generation of the attempt that
        // failed.
        TierActionTask task = new TierActionTask(this, generation, DEFAULT_FLAG);
        mainHandler.post(task);
    }

    public final void openCamera() {
        // Returns at once unless the view is running and no device is held, so a second call while
        // a device is open does nothing.
        if (!running || cameraDevice != null) return;
        // Captured before any asynchronous work. closeCamera increments generation, so this value
        // stops matching the field once the camera is closed.
        final int myGeneration = generation;
        CameraManager manager =
                (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null
                || getContext().checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
            scheduleRetry(myGeneration);
            return;
        }
        try {
            // Prefer the rear camera; fall back to the first available one.
            String id = null;
            boolean front = false;
            // A back-facing camera wins immediately. Otherwise the first listed id is kept,
            // flagged as front only if it faces front. Example: ids [front, external] yield the
            // front one with front=true, and [front, back] yield the back one with front=false.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(candidate);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = candidate;
                    front = false;
                    break;
                }
                if (id == null) {
                    id = candidate;
                    front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                }
            }
            // An empty id list leaves id null.
            if (id == null) {
                scheduleRetry(myGeneration);
                return;
            }
            CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map =
                    chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                scheduleRetry(myGeneration);
                return;
            }
            // Pick the capture size for YUV frames and a preview size from its own
            // stream list.
            int[] capture =
                    AppUtils.pickCameraResolution(toSizeArray(map.getOutputSizes(ImageFormat.YUV_420_888)));
            int[] pre =
                    AppUtils.pickCameraResolution(toSizeArray(map.getOutputSizes(SurfaceTexture.class)));
            if (capture == null || pre == null) {
                scheduleRetry(myGeneration);
                return;
            }
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;
            frontFacing = front;
            previewSize = new Size(pre[0], pre[1]);
            // Two buffered images; frames are delivered on cameraHandler, not on the main thread.
            imageReader =
                    ImageReader.newInstance(capture[0], capture[1], ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new FrameListener(this), cameraHandler);
            mainHandler.post(new UiTask(this, 2));
            // Device callbacks arrive on the main handler and carry myGeneration, like the retry
            // tasks.
            manager.openCamera(id, new CameraDeviceCallback(this, myGeneration), mainHandler);
        } catch (CameraAccessException
                | SecurityException
                | IllegalArgumentException
                | IllegalStateException e) {
            // SecurityException: the permission may be revoked between the check
            // above and openCamera.
            scheduleRetry(myGeneration);
        }
    }

    public final void closeCamera() {
        // Only the first call after an open tears down; later calls return early.
        if (!running) return;
        // running is cleared and generation bumped before teardown, so anything holding the old
        // generation sees a mismatch.
        running = false;
        ++generation;
        // A RuntimeException while closing the session is swallowed so that the device, reader,
        // surface, executor and thread below are still released.
        try {
            if (captureSession != null) captureSession.close();
        } catch (RuntimeException ignored) {
        }
        captureSession = null;
        if (cameraDevice != null) cameraDevice.close();
        cameraDevice = null;
        if (imageReader != null) imageReader.close();
        imageReader = null;
        if (previewSurface != null) previewSurface.release();
        previewSurface = null;
        // shutdownNow interrupts running frame work and drops queued tasks rather than waiting for
        // them.
        if (executor != null) executor.shutdownNow();
        executor = null;
        // quitSafely lets messages already due on the camera thread finish before the looper
        // exits.
        if (cameraThread != null) cameraThread.quitSafely();
        cameraThread = null;
        cameraHandler = null;
        frameBuffer = null;
    }

    /** Keeps the preview filling the view without distortion when rotated. */
    public final void updateTransform() {
        final TextureView v = textureView;
        int vw = v.getWidth();
        int vh = v.getHeight();
        // Without a preview size or a laid-out view there is nothing to scale yet; a later size
        // change calls this again.
        if (previewSize == null || vw == 0 || vh == 0) return;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The display rotation index 0..3 becomes degrees; with no window manager the display is
        // treated as unrotated.
        int rotation = wm == null ? 0 : wm.getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        int sensor = (sensorOrientation % 360 + 360) % 360;
        int display = (degrees % 360 + 360) % 360;
        // Back cameras subtract the display angle and front cameras add it. Example: sensor 90 on
        // a back camera in portrait gives 90, so width and height are swapped.
        int user = (frontFacing ? sensor + display : sensor - display + 360) % 360;
        boolean swapped = user % 180 != 0;
        int bw = swapped ? previewSize.getHeight() : previewSize.getWidth();
        int bh = swapped ? previewSize.getWidth() : previewSize.getHeight();
        Matrix matrix = new Matrix();
        float cx = vw / 2f;
        float cy = vh / 2f;
        // In landscape the buffer rect uses the swapped preview size, and setRectToRect maps the
        // view onto it. The larger axis ratio then scales it up to cover the view, and the turn of
        // 90*(rotation-2) gives -90 for ROTATION_90 and 90 for ROTATION_270.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            RectF viewRect = new RectF(0, 0, vw, vh);
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float s =
                    Math.max(vh / (float) previewSize.getHeight(), vw / (float) previewSize.getWidth());
            matrix.postScale(s, s, cx, cy);
            matrix.postRotate(90 * (rotation - 2), cx, cy);
        } else {
            float scale = 1f;
            if (vw > 0 && vh > 0 && bw > 0 && bh > 0) {
                // Cover scaling relative to the view's own stretch. Example: a 1920x1080 preview
                // swapped to 1080x1920 in a 1080x2400 view gives f=max(1, 1.25)=1.25, scale=1.25
                // and scaleY=1.0, so the sides are cropped instead of distorted.
                double f = Math.max(vw / (double) bw, vh / (double) bh);
                scale = (float) (f * bw / vw);
                float scaleY = (float) (f * bh / vh);
                matrix.setScale(scale, scaleY, cx, cy);
            } else matrix.setScale(1f, 1f, cx, cy);
            // Upside-down portrait needs only a half turn on top of the scaling.
            if (rotation == Surface.ROTATION_180) matrix.postRotate(180, cx, cy);
        }
        v.setTransform(matrix);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The camera is released before the view finishes detaching.
        closeCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Only a running view reopens the camera; the transform is recomputed for the new surface
        // either way.
        if (running) openCamera();
        updateTransform();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        // Returning true lets TextureView release the SurfaceTexture itself, now that the camera
        // no longer draws into it.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTransform();
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
