/*
 * Handles the image controls of the result views. Modes 0 and 1 open the system document picker
 * for any image type. Any other mode removes the current image and restores the hint that the
 * image is optional.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

public final class PickImageClickListener implements View.OnClickListener {
    public final int mode;
    public final ResultViews images;
    public PickImageClickListener(ResultViews images, int mode) {
        this.mode = mode;
        this.images = images;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ResultViews adView = images;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The picked document returns to the activity's onActivityResult under request
                    // code 1191, with read permission on its URI. If no app can handle the intent,
                    // the title view shows a message instead.
                    adView.activity.startActivityForResult(intent, 1191);
                } catch (ActivityNotFoundException e) {
                    adView.statusView.setText("لا يوجد تطبيق لاختيار الصور على الجهاز");
                }
                break;
            case 1:
                ResultViews adviceView = images;
                Intent adviceIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                adviceIntent.setType("image/*");
                adviceIntent.addCategory(Intent.CATEGORY_OPENABLE);
                adviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    adviceView.activity.startActivityForResult(adviceIntent, 1191);
                } catch (ActivityNotFoundException e) {
                    adviceView.statusView.setText("لا يوجد تطبيق لاختيار الصور على الجهاز");
                }
                break;
            case 2:
            default:
                ResultViews addView = images;
                // Bumping imageRequestId and clearing imageData, the preview and the secondary
                // button mean a later submit sends no image.
                addView.imageRequestId++;
                addView.imageData = null;
                addView.preview.setImageDrawable(null);
                addView.preview.setVisibility(View.GONE);
                addView.secondaryButton.setVisibility(View.GONE);
                addView.statusView.setText("الصورة اختيارية — لن تُنشر قبل موافقة الإدارة");
                break;
        }
    }
}
