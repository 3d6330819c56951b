/*
 * Builds one of two overlays, chosen by constructor: a dimmed scrim with a sliding side panel, or
 * a six-cell code entry backed by a hidden EditText. The three untyped fields hold different
 * objects in each form, so refresh only works on the code-entry form and hide only on the panel
 * form. In code-entry mode the watcher writes to ComposeState and calls refresh, which redraws the
 * cells from that state. busy is set while refresh runs, so the watcher ignores the field changes
 * refresh makes.
 */
package app.ui;

import app.callbacks.ActionRunner;
import app.callbacks.ChannelHelper;
import app.callbacks.UiTask;
import app.callbacks.ViewClickListener;
import app.util.ComposeState;

import android.os.Build;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalor.boxit.MainActivity;
import com.selvalor.boxit.R;

public final class OtpInputView extends FrameLayout {
    // اللوحة الجانبية (ScrollView) أو خلايا الأرقام (TextView[])
    public final Object digitCells;
    // الخلفية الداكنة أو حقل الإدخال (EditText)
    public final View inputField;
    // محتوى اللوحة (LinearLayout) أو حالة الرمز (ComposeState)
    public final Object model;
    /**
     * In code-entry mode this blocks re-entry during refresh; in panel mode hide treats it as the
     * open state and does nothing unless it is true.
     */
    public boolean busy;



    /**
     * Panel form: it starts hidden, and the scrim is added first so the panel added later draws
     * above it. Clicks on the scrim go to ViewClickListener with code 1.
     */
    public OtpInputView(final MainActivity activity) {
            super(activity);
            this.setVisibility(View.GONE);
            this.setClickable(true); // يابتلع اللمس عن الشاشة اللي تحتيا
            this.inputField=new View(activity);
            this.inputField.setBackgroundColor(0x88000000); // شاشة داكنة منسدلة
            this.inputField.setOnClickListener(new ViewClickListener(this, 1));
            this.inputField.setContentDescription("إغلاق القائمة");
            this.addView(this.inputField, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            final ScrollView panel=new ScrollView(activity);
            this.digitCells=panel;
            panel.setBackgroundColor(Styles.style.surfaceColor);
            panel.setElevation(Styles.dp(activity, 16));
            final LinearLayout content=new LinearLayout(activity);
            this.model=content;
            content.setOrientation(LinearLayout.VERTICAL);
            final int pad=Styles.dp(activity, 16);
            content.setPadding(pad, pad, pad, pad);
            panel.addView(content, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The panel takes 84% of the screen width, rounded; on a 1080 px screen that is 907
            // px.
            final int width=Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.84f); // عرض اللوحة الجانبية
            final FrameLayout.LayoutParams menuParams=
                    new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START);
            this.addView(panel, menuParams);
    }




   /**
    * Fades the scrim over 160 ms and slides the panel out over 200 ms, then runs UiTask with code
    * 3 at the end; busy is cleared first, so a second call returns early.
    */
   public void hide() {
            if (!this.busy) return;
            this.busy=false;
            final View panel=(View) this.digitCells;
            final float width=panel.getLayoutParams().width;
            // تنزاح اللوحة خارج الشاشة: +عرضها في RTL و−عرضها غير ذلك
            final boolean rtl=(this.getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL);
            // The start gravity puts the panel on the right in RTL, so a 907 px panel moves to
            // +907 there and to −907 otherwise.
            final float off=rtl?width: -width;
            this.inputField.animate().alpha(0f).setDuration(160).start();
            panel.animate().translationX(off).setDuration(200)
                    .withEndAction(new UiTask(this, 3)).start();
    }

    /**
     * Code-entry form: the cell row is added first and the field second at the same 60 dp height,
     * so the transparent field lies over the cells and takes the taps and keyboard input.
     */
    public OtpInputView(final MainActivity activity,
            final ComposeState model, final ActionRunner onComplete) {
            super(activity);
            final TextView[] cells=new TextView[6];
            this.digitCells=cells;
            this.model=model;
            // خلايا الأرقام الست + حقل الإدخال الفعلي (شفاف)
            final LinearLayout row=new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // 1..6 من اليسار إلى اليمين
            for (int i=0;i < 6;i++) {
                cells[i]=Styles.createLabel(activity, "", 25f, true);
                cells[i].setGravity(Gravity.CENTER);
                cells[i].setBackground(
                        Styles.roundedStrokeBackground(activity, 8));
                // الحقل نفسه يصف الرمز لقارئ الشاشة، فتُخفى الخلايا عنه
                // لئلا يُلفَظ الرقم مرتين
                cells[i].setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // A zero width with weight 1 splits the row into six equal columns.
                final LinearLayout.LayoutParams param=
                        new LinearLayout.LayoutParams(0,
                                Styles.dp(activity, 60), 1f);
                param.setMargins(Styles.dp(activity, 2), 0,
                        Styles.dp(activity, 2), 0);
                row.addView(cells[i], param);
            }
            this.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            final EditText field=new EditText(activity);
            this.inputField=field;
            field.setId(R.id.otp);
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            // يقبل الأرقام الغربية والعربية والفارسية، وتُوحَّد على الغربية
            // عند التحقق
            field.setKeyListener(DigitsKeyListener.getInstance(
                    "0123456789\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"));
            // يثبت اتجاه الأرقام من اليسار إلى اليمين
            field.setTextDirection(View.TEXT_DIRECTION_LTR);
            field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // حقل غير مرئي؛ الخلايا هي التي تعرض الأرقام
            field.setTextColor(0x00000000);
            field.setBackgroundColor(0x00000000);
            field.setCursorVisible(false);
            // يصف نفسه لقارئ الشاشة
            field.setContentDescription("رمز التحقق، ستة أرقام");
            field.setSelectAllOnFocus(false);
            // Called only on API 26 and above, where the platform autofill framework exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.disableAutofill(field);
            }
            this.addView(field,
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            Styles.dp(activity, 60)));
            field.addTextChangedListener(
                    new OtpTextWatcher(this, model, onComplete));
            // Draws the starting state so the cells match model.text before any input.
            this.refresh();
    }

    /**
     * Copies ComposeState into the field and the cells; the watcher returns early while busy is
     * true, so the setText here does not feed back into the model.
     */
    public void refresh() {
            final TextView[] cells=(TextView[]) this.digitCells;
            this.busy=true;
            final ComposeState s = (ComposeState) this.model;
            final String digits=s.text;
            final EditText field=(EditText) this.inputField;
            // setText runs only when the text differs, which avoids resetting the cursor on every
            // redraw; the selection then goes to the end.
            if (!field.getText().toString().equals(digits)) {
                field.setText(digits);
                field.setSelection(digits.length());
            }
            // Only step 1 allows typing; once six digits move the state to step 2, the field is
            // disabled and the cells dim to 60%.
            final boolean typing=(s.step == 1);
            field.setEnabled(typing);
            for (int i=0;i < 6;i++) {
                cells[i].setText(
                        i < digits.length() ? digits.substring(i, i + 1) : "·");
                cells[i].setAlpha(typing ? 1f : 0.6f);
            }
            this.busy=false;
    }

}
