/*
 * Runs one of three posted steps chosen by kind. Kind 0 requests one week of history and posts the
 * result, an API error or a generic failure to the HistoryUpdater through the main handler. Kind 1
 * builds a numeric minutes dialog for an order and hands its save button to
 * MinutesConfirmListener. Any other kind applies finished image bytes or a text to an open ad
 * dialog. The field value is reused by kind: it holds the week, the maximum minutes, or the
 * image request number that the result must still match.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.graphics.BitmapFactory;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import org.json.JSONObject;

import app.api.ApiException;
import app.ui.ResultViews;
import app.ui.Styles;
import app.util.ActiveOrder;
import app.util.AppUtils;

/** Posted work for the history fetch, the preparation-time dialog and the ad image dialog. */
public final class DialogUpdateTask implements Runnable {

    private final int kind;

    private final Object context;
    private final int value;
    private final Object payload;
    private final String text;

    /**
     * For kind 0, owner is the app and payload the HistoryUpdater. For the ad kind, owner is the
     * ResultViews and payload the image bytes.
     */
    public DialogUpdateTask(Object owner, int value, String text, Object payload, int kind) {
        this.kind = kind;
        this.context = owner;
        this.value = value;
        this.text = text;
        this.payload = payload;
    }

    public DialogUpdateTask(MainActivity activity, int maxMinutes, ActiveOrder order, String orderId) {
        this.kind = 1;
        this.context = activity;
        this.value = maxMinutes;
        this.payload = order;
        this.text = orderId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                /* Fetches one week of history; API errors are passed on, anything else shows a generic failure. */
                BoxitApp app = (BoxitApp) this.context;
                String token = this.text;
                HistoryUpdater updater = (HistoryUpdater) this.payload;
                int week = this.value;
                Handler mainHandler = app.handler;
                try {
                    JSONObject result = app.deviceApi.request("GET", "/history?week=" + week, null, token, null);
                    mainHandler.post(new UiAction(updater, result, 1));
                } catch (ApiException error) {
                    // API errors are passed on as the error object itself through UiAction kind 2.
                    // Any other exception ends in UiTask kind 0, which shows a fixed message.
                    mainHandler.post(new UiAction(updater, error, 2));
                } catch (Exception otherError) {
                    mainHandler.post(new UiTask(updater, 0));
                }
                return;
            case 1:
                MainActivity act = (MainActivity) this.context;
                ActiveOrder order = (ActiveOrder) this.payload;
                EditText minutes = new EditText(act);
                minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The hint shows the range from 1 to value. MinutesConfirmListener receives the
                // same value.
                minutes.setHint("دقائق (١–" + this.value + ")");
                minutes.setTextColor(Styles.style.textColor);
                minutes.setHintTextColor(Styles.style.hintColor);
                minutes.setBackground(Styles.cardBackground(act));
                int sidePadding = Styles.dp(act, 14.0F);
                minutes.setPadding(sidePadding, Styles.dp(act, 10.0F), sidePadding, Styles.dp(act, 10.0F));
                // Digits are laid out left to right even inside a right-to-left layout.
                minutes.setTextDirection(View.TEXT_DIRECTION_LTR);
                new AlertDialog.Builder(act)
                        .setTitle("مدة التجهيز — " + AppUtils.orderLabel(order))
                        .setView(minutes)
                        .setPositiveButton("حفظ", new MinutesConfirmListener(act, minutes, this.value, this.text))
                        .setNegativeButton("إلغاء", null).show();
                return;
            default:
                ResultViews adViews = (ResultViews) this.context;
                byte[] imageBytes = (byte[]) this.payload;
                Activity activity = adViews.activity;
                // The result is applied only while the activity is alive, the dialog is still
                // showing and value still equals adViews.imageRequestId. Otherwise the result is
                // dropped without touching the views.
                if (!activity.isFinishing() && !activity.isDestroyed() && adViews.dialog != null
                        && adViews.dialog.isShowing() && this.value == adViews.imageRequestId) {
                    adViews.primaryButton.setEnabled(true);
                    adViews.secondaryButton.setEnabled(true);
                    adViews.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    // A non-null text is shown as the title and the image is left untouched. A
                    // null text means imageBytes holds the finished image.
                    if (this.text != null) {
                        adViews.statusView.setText(this.text);
                    } else {
                        adViews.imageData = imageBytes;
                        adViews.preview.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                        adViews.preview.setVisibility(View.VISIBLE);
                        adViews.secondaryButton.setVisibility(View.VISIBLE);
                        // The size is given in kilobytes, rounded up: 1024 bytes give 1, 1025 give
                        // 2, and 0 gives 0.
                        adViews.statusView.setText("الصورة جاهزة — " + ((imageBytes.length + 1023) / 1024)
                                + " كيلوبايت · بانتظار موافقة الإدارة بعد الإرسال");
                    }
                }
        }
    }
}
