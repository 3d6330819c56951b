/*
 * Validates the ad form, builds the JSON line to send and queues an ApiRequestTask on the app's
 * executor. The app's adSending flag prevents duplicate submissions: it is checked before any work
 * and set just before the task is queued.
 */
package app.ui;

import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.api.BoxitApi;
import app.callbacks.ApiRequestTask;
import app.util.InputRules;

import com.selvalor.boxit.BoxitApp;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubmitClickListener implements View.OnClickListener {
    public final ResultViews owner;
    public final EditText titleInput, bodyInput;
    public final RadioGroup placementGroup;
    public final RadioButton entryButton;
    public final CheckBox cardCheckBox;

    public SubmitClickListener(ResultViews owner, EditText titleInput, EditText bodyInput,
                                 RadioGroup placementGroup, RadioButton entryButton,
                                 CheckBox cardCheckBox) {
        this.owner = owner; this.titleInput = titleInput; this.bodyInput = bodyInput;
        this.placementGroup = placementGroup; this.entryButton = entryButton;
        this.cardCheckBox = cardCheckBox;
    }
    @Override
    public void onClick(View v) {
        BoxitApp app = owner.app;
        String vTitle = InputRules.validateAddress(titleInput.getText().toString(), bodyInput.getText().toString());
        // A non-empty result from validateAddress is an error message, shown on the title field
        // while the dialog stays open.
        if (!vTitle.isEmpty()) { titleInput.setError(vTitle); return; }
        // While a send is in progress, a tap does nothing and the dialog stays open.
        if (app.adSubmitting) return;

        // the selected image (if any) is sent as Base64
        String imageB64 = owner.imageData == null ? null
                : Base64.encodeToString(owner.imageData, Base64.NO_WRAP);

        // Only the entry button gives "entry"; any other checked button, or none, gives "home".
        String placement = (placementGroup.getCheckedRadioButtonId() == entryButton.getId())
            ? "entry" : "home";
        // A checked card box switches the kind from "text" to "restaurant_card".
        boolean restaurantCard = cardCheckBox.isChecked();
        String title = titleInput.getText().toString();
        String body = bodyInput.getText().toString();

        if (app.hasSession() && app.handler != null && !app.adSubmitting) {
            String vSend = InputRules.validateAddress(title, body);
            // If validation fails here, the message goes to the app's status line instead of the
            // field.
            if (!vSend.isEmpty()) { app.message = vSend; app.isError = true; app.notifyListeners(); }
            else {
                // Key and value pairs in order, turned into JSON by jsonOf; the title is trimmed
                // and the color is always orange.
                String[] fields = {
                        "placement", "home".equals(placement) ? "home" : "entry",
                        "kind",      restaurantCard ? "restaurant_card" : "text",
                        "title",     title.trim(), "color",     "orange"};
                InputRules.COLOR_NAMES.contains("orange");
                JSONObject line = BoxitApi.jsonOf(fields);
                if (body != null) {
                    try {
                        // The trimmed body is added only when it holds non-whitespace text.
                        if (!body.trim().isEmpty()) line.put("body", body.trim());
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
                // ticket and generation are read now, so the task gets the values current at submit
                // time.
                String ticket      = app.sessionToken;
                long   generation  = app.generation;
                app.adSubmitting = true;   // blocks further submits
                app.message = "جارٍ إرسال الإعلان…"; app.isError = false; app.notifyListeners();
                app.executor.execute( new ApiRequestTask(app, imageB64, line, ticket, generation));
            }
        }
        // Reached whenever the first checks passed, even if the app was not ready and nothing was
        // queued.
        owner.dialog.dismiss();
    }
}
