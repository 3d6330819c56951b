/*
 * Loads a picked image for cropping in stages. Step 0 decodes the Uri to a bitmap and step 1 reads
 * it as JPEG bytes; both run off the UI thread and both catch exceptions and OutOfMemoryError.
 * Step 0 posts a new task with step 2 to show the crop dialog, and step 1 posts a
 * DialogUpdateTask. Each result carries requestId, which must still equal host.imageRequestId when it
 * arrives or the result is dropped.
 */
package app.ui;

import app.callbacks.DialogUpdateTask;
import app.callbacks.DismissHandler;
import app.callbacks.RunnableClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CropLoadTask implements Runnable {
    // 0: قراءة الصورة، 1: قراءة بايتات JPEG، غير ذلك: فتح نافذة القص
    public final int step;
    public final ResultViews host;
    public final int requestId;
    public final Parcelable payload;

    /**
     * Always step 2, the UI-thread stage; payload may be null when decoding failed.
     */
    public CropLoadTask(
            final ResultViews host,
            final int requestId, final Bitmap payload
        ) {
            this.step = 2;
            this.host = host;
            this.requestId = requestId;
            this.payload = payload;
    }

    /**
     * Used for the background stages; step is taken as given, so 0 or 1 picks the path.
     */
    public CropLoadTask(
            final ResultViews host,
            final Uri payload, final int requestId, final int step
        ) {
            this.host = host;
            this.payload = payload;
            this.requestId = requestId;
            this.step = step;
    }

    @Override
    public void run() {
        switch (this.step) {
            default: {
                // The UI-thread stage builds the crop screen from the decoded bitmap.
                final Bitmap bitmap = (Bitmap) this.payload;
                final Activity activity = host.activity;
                if (!activity.isFinishing()
                        &&
                        !activity.isDestroyed()) {
                    // The dialog must still be showing and the request current; otherwise control
                    // falls through and the bitmap is recycled below.
                    final Dialog dialog = host.dialog;
                    if (dialog != null && dialog.isShowing()
                            && requestId == host.imageRequestId) {
                        host.primaryButton.setEnabled(true);
                        // A failed decode shows an error and returns; the button was already
                        // re-enabled, so another image can be chosen.
                        if (bitmap == null) {
                            host.statusView.setText("تعذر قراءة الصورة — اختر صورة أخرى");
                            return;
                        }
                        host.statusView.setText("قصّ الصورة لتناسب الإطار");
                        final CropView crop=new CropView(activity);
                        crop.setBitmap(bitmap);
                        final LinearLayout col=new LinearLayout(activity);
                        col.setOrientation(LinearLayout.VERTICAL);
                        col.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(4));
                        final TextView hint=Styles.createLabel(activity,
                                "حرّك الصورة وكبّرها بإصبعين لتملأ الإطار — هذا ما سيظهر بالضبط",
                                14f, false);
                        col.addView(hint);
                        final LinearLayout.LayoutParams cropParam=new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        cropParam.topMargin=host.dp(8);
                        col.addView(crop, cropParam);
                        final LinearLayout tools=new LinearLayout(activity);
                        tools.setOrientation(LinearLayout.HORIZONTAL);
                        final String[] names=
                                {"تدوير ↻", "تكبير +", "تصغير \u2212"};
                        // Tool buttons are paired with actions by index: names[0] goes with
                        // BitmapTransformTask 0, and so on.
                        final Runnable[] actions=
                                {new BitmapTransformTask(crop, 0), new BitmapTransformTask(crop, 1), new BitmapTransformTask(crop, 2)};
                        for (int i=0;i < 3;i++) {
                            final Button b = new Button(activity);
                            b.setText(names[i]);
                            b.setAllCaps(false);
                            final Runnable a = actions[i];
                            b.setOnClickListener(new RunnableClickListener(a, 4));
                            final LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                            tools.addView(b, bp);
                        }
                        final LinearLayout.LayoutParams toolsParam=new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        toolsParam.topMargin=host.dp(8);
                        col.addView(tools, toolsParam);
                        // Both buttons get null listeners here; the positive one is replaced after
                        // show.
                        final AlertDialog cropDialog=new AlertDialog.Builder(activity)
                                .setTitle("قص صورة الإعلان 900×450")
                                .setView(col)
                                .setPositiveButton("تم", null)
                                .setNegativeButton("إلغاء", null)
                                .create();
                        // Closing the crop dialog by any route goes through DismissHandler with
                        // code 1.
                        cropDialog.setOnDismissListener(new DismissHandler(host, crop, 1));
                        cropDialog.show();
                        // getButton returns the button only after show. Replacing its click
                        // listener keeps the dialog open until EncodeClickListener decides to
                        // dismiss it.
                        cropDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                new EncodeClickListener(host, crop, hint, requestId, cropDialog));
                        return;
                    }
                }
                // طلب قديم أو شاشة مغلقة: تُحرَّر الصورة
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            case 1: {
                final Uri uri = (Uri) this.payload;
                byte[] result =null;
                // The message is preset and is cleared only after loadJpegBytes returns, so any
                // thrown error leaves it in place.
                String err="تعذر قراءة الصورة — اختر صورة أخرى أو أصغر حجماً";
                try {
                    result =host.loadJpegBytes(uri);
                    err =null;
                } catch (final Exception | OutOfMemoryError e) {
                    result =null; // تبقى رسالة الخطأ
                }
                final byte[] output = result;
                final String message = err;
                // DialogUpdateTask receives either bytes with a null message, or a null result
                // with the message.
                host.activity.runOnUiThread(
                        new DialogUpdateTask(host, this.requestId, message, output, 2));
                return;
            }
            case 0: {
                final Uri uri = (Uri) this.payload;
                Bitmap decoded=null;
                try {
                    // A failure leaves decoded null, and the step 2 task then shows the read
                    // error.
                    decoded=host.loadBitmap(uri);
                } catch (final Exception | OutOfMemoryError decodeError) {
                    // تبقى null فتظهر رسالة الخطأ
                }
                final Bitmap image = decoded;
                host.activity.runOnUiThread(
                        new CropLoadTask(host, this.requestId, image));
                return;
            }
        }
    }
}
