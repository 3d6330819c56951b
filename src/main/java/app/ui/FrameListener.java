/*
 * Takes camera frames from an ImageReader, copies the first plane into a reusable byte array, and
 * hands the array to ScanTask on the scanner's executor. A frame is processed only while the
 * scanner is running, has an executor, and scanState.admit accepts the current elapsed time; any
 * other frame is closed unused. Every path that drops an admitted frame calls
 * scanState.checkValue(null).
 */
package app.ui;

import app.util.RateGate;

import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
        public final CameraPreview scanner;


    public FrameListener(final CameraPreview scanner) {this.scanner = scanner;}


        @Override
        public void onImageAvailable(final ImageReader reader) {
            Image image=null;
            try {
                // acquireLatestImage skips older queued frames. An IllegalStateException from it
                // just drops this callback.
                image=reader.acquireLatestImage();
                if (image==null) return;
            } catch (final IllegalStateException ignored) {
                return;
            }
            // The generation is captured along with the frame and passed on to ScanTask.
            final int frameGeneration= scanner.generation;
            final Executor frameExecutor= scanner.executor;
            final RateGate scanState= scanner.rateGate;

            try {
                if ( scanner.running&&
                        frameExecutor!=null && scanState.tryAcquire(SystemClock.elapsedRealtime())) {
                    final Image.Plane plane=image.getPlanes()[0];
                    final int width =  image.getWidth();
                    final int height =  image.getHeight();
                    final int rowStride=plane.getRowStride();
                    final ByteBuffer buffer=plane.getBuffer();
                    byte[] frameBuffer= scanner.frameBuffer;
                    byte[] pixels=null;
                    if (buffer!=null&&width > 0&&height > 0&&rowStride >=width) {
                        // طول مستوى السطوع بلا الحشو بعد آخر سطر
                        long length = (long ) rowStride * (height-1)+width;
                        final ByteBuffer view=buffer.duplicate();
                        ((Buffer) view).rewind();
                        if (view.remaining() >= length&&length<= Integer.MAX_VALUE) {
                            // The array grows only when it is too small and is stored on the
                            // scanner, so later frames reuse it.
                            if (frameBuffer==null||frameBuffer.length < length) {
                                frameBuffer=new byte[(int) length];
                            }
                            view.get(frameBuffer, 0, (int) length);
                            pixels=frameBuffer;
                        }
                    }
                    if ( pixels!=null) {
                        scanner.frameBuffer=pixels;
                        try {
                            frameExecutor.execute(new ScanTask(
                                    scanner,
                                    pixels, width, height, rowStride, scanState, frameGeneration));
                        } catch (final RejectedExecutionException shuttingDown) {
                            scanState.checkValue(null);
                        }
                    } else {
                        scanState.checkValue(null);
                    }
                }
            } catch (final IllegalStateException framePlacementRejected) {
                scanState.checkValue(null);
            } finally {
                // image is non-null here, because the null case returned before this try.
                image.close();
            }
    }
}
