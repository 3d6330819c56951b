/*
 * Holds the state and view helpers for a dialog whose kind, day and reason are plain fields
 * updated by radio listeners and option buttons; updateButtons repaints the option buttons from
 * reason. describeClosure turns a status object into one line of text, using formatTime for
 * timestamps in seconds. The AlertDialog is held here, and dismissDialog both closes it and drops
 * the reference.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.callbacks.ActionClickListener;
import app.util.AppUtils;

import com.selvalor.boxit.BoxitApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;

public final class ClosureDialog {
    /**
     * Null until assigned and again after dismissDialog.
     */
    public AlertDialog alertDialog;
    public final Activity activity;
    public final BoxitApp app;
    public Button atButton;
    public Button timeButton;
    /**
     * now or at, set by ScheduleToggleListener.
     */
    public String kind = "now";
    /**
     * Buttons repainted by updateButtons. Each must carry a non-null tag, because updateButtons
     * compares the tag with reason; createOptionButton does not add to this list.
     */
    public final ArrayList options = new ArrayList();
    /**
     * today, tomorrow or manual, set by DayToggleListener.
     */
    public String day = "manual";
    public String reason = "";
    public EditText reasonField;
    public String closeTime = "";
    public String reopenTime = "";

    public ClosureDialog(Activity activity, BoxitApp app) {
        this.activity = activity;
        this.app = app;
    }

    /**
     * Checked in a fixed order: a pending reopen request first, then closed, then scheduled, then
     * any other pending request. Null input, or none of these, gives an empty string.
     */
    public static String describeClosure(JSONObject jSONObject) {
        String formatTime;
        String formatTime2;
        if (jSONObject != null) {
            JSONObject optJSONObject = jSONObject.optJSONObject("closure");
            JSONObject optJSONObject2 = jSONObject.optJSONObject("request");
            boolean optBoolean = jSONObject.optBoolean("closed", false);
            boolean optBoolean2 = jSONObject.optBoolean("scheduled", false);
            // A missing closure object or a null field becomes formatTime(0), which is empty, so
            // the time is left out.
            if (optJSONObject == null || optJSONObject.isNull("closed_from")) {
                formatTime = formatTime(0L);
            } else {
                formatTime = formatTime(optJSONObject.optLong("closed_from", 0L));
            }
            if (optJSONObject == null || optJSONObject.isNull("until_at")) {
                formatTime2 = formatTime(0L);
            } else {
                formatTime2 = formatTime(optJSONObject.optLong("until_at", 0L));
            }
            // A missing request object makes both kind and status empty, so the pending check is
            // false.
            String optStringField = optStringField("kind", optJSONObject2);
            boolean equals = "pending".equals(optStringField("status", optJSONObject2));
            if (equals && "reopen".equals(optStringField)) {
                return "⏳ طلب الفتح بانتظار موافقة الإدارة";
            }
            if (optBoolean) {
                // An empty reopen time gives an open-ended suffix; otherwise the automatic reopen
                // time is appended.
                return "🔒 مطعمك مسكّر" + (formatTime2.isEmpty() ? " لحتى ترجع تفتح" : " — بيرجع يفتح تلقائياً ".concat(formatTime2));
            }
            if (optBoolean2) {
                return "🕒 مطعمك رح يتسكّر " + formatTime + (!formatTime2.isEmpty() ? " لـ ".concat(formatTime2) : "");
            }
            if (equals) {
                return "⏳ طلب الإغلاق بانتظار موافقة الإدارة";
            }
        }
        return "";
    }

    public static String optStringField(String str, JSONObject jSONObject) {
        // A null object, a missing key or an explicit JSON null all give an empty string.
        if (jSONObject == null || jSONObject.isNull(str)) {
            return "";
        }
        return jSONObject.optString(str, "");
    }

    public static String formatTime(long j) {
        // j is in epoch seconds and is multiplied by 1000 for Calendar. Zero or negative gives
        // empty, which callers treat as no time.
        if (j <= 0) {
            return "";
        }
        Calendar instance = Calendar.getInstance();
        Calendar instance2 = Calendar.getInstance();
        instance.setTimeInMillis(j * 1000);
        String formatTime = AppUtils.formatTime(instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE));
        int i = instance.get(Calendar.DAY_OF_YEAR) - instance2.get(Calendar.DAY_OF_YEAR);
        // The day offset is the difference in one date field plus the earlier year's length per
        // year of difference, so crossing into a new year still counts. An offset of 0 gives the
        // today prefix and 1 gives tomorrow. Anything else, including past days, gets a numeric date.
        int i2 = ((instance.get(Calendar.YEAR) - instance2.get(Calendar.YEAR)) * (instance.before(instance2) ? instance : instance2).getActualMaximum(Calendar.DAY_OF_YEAR)) + i;
        if (i2 == 0) {
            return "اليوم " + formatTime;
        }
        if (i2 == 1) {
            return "بكرا " + formatTime;
        }
        return instance.get(Calendar.DAY_OF_MONTH) + "/" + (instance.get(Calendar.MONTH) + 1) + " " + formatTime;
    }

    /**
     * Adds view full width with wrap-content height and a top margin of i dp.
     */
    public final void addSpaced(LinearLayout linearLayout, View view, int i) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dp(i);
        linearLayout.addView(view, layoutParams);
    }

    /**
     * Dismisses only if showing but always clears the reference, so a second call does nothing.
     */
    public final void dismissDialog() {
        AlertDialog alertDialog2 = this.alertDialog;
        if (alertDialog2 != null && alertDialog2.isShowing()) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = null;
    }

    public final int dp(int i) {
        return Styles.dp(this.activity, (float) i);
    }

    /**
     * z gives a bold 16sp header. Otherwise the text is 14sp in the hint colour. Both are
     * start-aligned, overriding createLabel's gravity.
     */
    public final TextView createHeader(String str, boolean z) {
        TextView createLabel = Styles.createLabel(this.activity, str, z ? 16.0f : 14.0f, z);
        createLabel.setGravity(Gravity.START);
        if (!z) {
            createLabel.setTextColor(Styles.style.hintColor);
        }
        return createLabel;
    }

    public final void updateButtons() {
        Iterator it = this.options.iterator();
        while (it.hasNext()) {
            Button button = (Button) it.next();
            // The button whose tag equals reason gets the selector background and a fixed light
            // text colour; the rest get the plain border fill. Call this after every change to
            // reason.
            boolean equals = button.getTag().equals(this.reason);
            Activity activity2 = this.activity;
            button.setBackground(equals ? Styles.selectorBackground(activity2) : Styles.solidRoundedDrawable(activity2, Styles.style.borderColor, 14));
            button.setTextColor(equals ? -65794 : Styles.style.buttonColor);
        }
        EditText editText = this.reasonField;
        if (editText != null) {
            // The hint asks for a reason only when reason is other; otherwise it offers optional
            // details.
            editText.setHint("other".equals(this.reason) ? "اكتب السبب" : "تفاصيل (اختياري)");
        }
    }

    public final RadioButton createRadio(String str) {
        RadioButton radioButton = new RadioButton(this.activity);
        // A generated id lets the toggle listeners compare the checked id with this button.
        radioButton.setId(View.generateViewId());
        radioButton.setText(str);
        radioButton.setTextColor(Styles.style.buttonColor);
        radioButton.setTextSize(15.0f);
        return radioButton;
    }

    public final Button createOptionButton(String str, Choice choice) {
        Button button = new Button(this.activity);
        button.setText("🕒 ".concat(str));
        button.setAllCaps(false);
        button.setTextColor(Styles.style.buttonColor);
        Activity activity2 = this.activity;
        button.setBackground(Styles.solidRoundedDrawable(activity2, Styles.style.borderColor, 14));
        // The click listener gets this dialog, the Choice and the button itself, in mode 2.
        button.setOnClickListener(new ActionClickListener(this, choice, button, 2));
        return button;
    }
}
