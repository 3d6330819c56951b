/*
 * Runs in two passes. On a worker thread it JPEG-encodes a bitmap at falling qualities until one
 * fits the size limit. A second instance is then posted to the UI thread and applies the bytes to
 * the ResultViews editor. The bitmap constructor sets step 0 and the byte-array one sets step 1;
 * every other field is passed through unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public final class CompressTask implements Runnable {
    // 0: ضغط الصورة في الخلفية، 1: عرض النتيجة على واجهة المستخدم
    public final int step;
    public final ResultViews host;
    public final Object payload;
    public final View button;
    public final TextView statusText;
    public final int requestId;
    public final AlertDialog dialog;
    public final CropView preview;

    public CompressTask(
            final ResultViews host,
            final Bitmap bitmap, final View button,
            final TextView statusText, final int requestId,
            final AlertDialog dialog, final CropView preview
        ) {
            this.step = 0;
            this.host = host;
            this.payload = bitmap;
            this.button = button;
            this.statusText = statusText;
            this.requestId = requestId;
            this.dialog = dialog;
            this.preview = preview;
    }


    @Override
    public void run() {
        switch (this.step) {
            case 0: {
                final Bitmap scaled = (Bitmap) this.payload;
                byte[] result=null;
                try {
                    // أعلى جودة يبقى فيها الملف ضمن 300 ألف بايت
                    final int[] qualities={88, 80, 70, 60, 50, 40};
                    // Qualities are tried in order. If 88 gives 410,000 bytes and 80 gives
                    // 290,000, the 80 result is kept; if even 40 is over the limit, result stays
                    // null.
                    for (final int q : qualities) {
                        final ByteArrayOutputStream baos =
                                new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, q, baos);
                        if (baos.size()<=300*1000) {
                            result=baos.toByteArray();
                            break;
                        }
                    }
                } finally {
                    // The input bitmap is recycled whether encoding finishes or throws, so nothing
                    // may use it after this task.
                    scaled.recycle();
                }
                host.activity.runOnUiThread(
                        new CompressTask(host, button, result,
                                statusText, requestId, dialog, preview));
                return;
            }
            default: {
                final byte[] jpeg = (byte[]) this.payload;
                final Activity activity = host.activity;
                // Nothing is touched once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    button.setEnabled(true);
                    if (jpeg == null) {
                        statusText.setText("تعذر ضغط الصورة — كبّر جزءاً أبسط منها");
                    } else {
                        // If requestId no longer equals host.imageRequestId, or the editor dialog is
                        // closed, the result is out of date and the crop dialog is only dismissed.
                        if (requestId == host.imageRequestId) {
                            final Dialog editor = host.dialog;
                            if (editor != null && editor.isShowing()) {
                                host.imageData = jpeg;
                                host.preview.setImageBitmap(
                                        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
                                host.preview.setVisibility(View.VISIBLE);
                                // The size is shown in kilobytes, rounded up: 300,000 bytes gives
                                // 301,023 / 1024 = 293.
                                host.statusView.setText("الصورة جاهزة 900×450 — "
                                        + (jpeg.length + 1023) / 1024
                                        + " كيلوبايت · اختر الخطة ثم «إرسال للمراجعة»");
                                dialog.dismiss();
                                // Once a result is accepted, the crop view's source bitmap is
                                // recycled.
                                final Bitmap source = preview.bitmap;
                                if (source != null) {
                                    source.recycle();
                                }
                                return;
                            }
                        }
                        dialog.dismiss();
                    }
                }
                return;
            }
        }
    }

    /**
     * Posted from step 0; jpeg is null when no quality fitted.
     */
    public CompressTask(
            final ResultViews host,
            final View button, final byte[] jpeg,
            final TextView statusText, final int requestId,
            final AlertDialog dialog, final CropView preview
        ) {
            this.step = 1;
            this.host = host;
            this.button = button;
            this.payload = jpeg;
            this.statusText = statusText;
            this.requestId = requestId;
            this.dialog = dialog;
            this.preview = preview;
    }

}
