/*
 * Builds shared backgrounds, labels and dp sizes from the one mutable ColorTheme held in style.
 * Every background factory goes through solidRoundedDrawable for fill and corner radius, and most
 * then add a 1dp border stroke. Because style is read at call time, changing it only affects
 * drawables and labels created afterwards.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.util.ColorTheme;
import app.util.OrdinalUtils;

public abstract class Styles {
    /**
     * Read at call time by every factory here and by other UI classes; reassigning it does not
     * restyle views already built.
     */
    public static ColorTheme style = ColorTheme.LIGHT_THEME;

    /**
     * The caller picks the corner radius i in dp, where cardBackground fixes it at 12.
     */
    public static GradientDrawable roundedStrokeBackground(Context context, int i) {
        GradientDrawable solidRoundedDrawable = solidRoundedDrawable(context, style.textColor, i);
        solidRoundedDrawable.setStroke(dp(context, 1.0f), style.borderColor);
        return solidRoundedDrawable;
    }

    public static GradientDrawable tintedBackground(Context context, int i) {
        // i goes through OrdinalUtils.toZeroBased before indexing accentColors, so the result must
        // fall inside that array or the lookup throws.
        GradientDrawable solidRoundedDrawable = solidRoundedDrawable(context, style.accentColors[OrdinalUtils.toZeroBased(i)], 14);
        solidRoundedDrawable.setStroke(dp(context, 1.0f), style.borderColor);
        return solidRoundedDrawable;
    }

    public static int colorFor(int i) {
        return style.neutralColors[OrdinalUtils.toZeroBased(i)];
    }

    /**
     * Scales by screen density and rounds to the nearest pixel; for example 11dp at density 2.75
     * gives 30.25, which becomes 30.
     */
    public static int dp(Context context, float f) {
        return Math.round(context.getResources().getDisplayMetrics().density * f);
    }

    public static GradientDrawable cardBackground(Context context) {
        GradientDrawable solidRoundedDrawable = solidRoundedDrawable(context, style.textColor, 12);
        solidRoundedDrawable.setStroke(dp(context, 1.0f), style.borderColor);
        return solidRoundedDrawable;
    }

    public static StateListDrawable selectorBackground(Context context) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The first entry matches only when the view lacks the state named by the negative value,
        // and the empty set matches everything else; the first matching entry wins, so this order
        // matters.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, solidRoundedDrawable(context, style.borderColor, 14));
        stateListDrawable.addState(new int[0], solidRoundedDrawable(context, style.darkOverlay, 14));
        return stateListDrawable;
    }

    public static GradientDrawable solidRoundedDrawable(Context context, int i, int i2) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i);
        // i2 is in dp and converted here, so callers pass dp values such as 14 or 18, not pixels.
        gradientDrawable.setCornerRadius(dp(context, i2));
        return gradientDrawable;
    }

    public static TextView createLabel(Context context, String str, float f, boolean z) {
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(f);
        textView.setTextColor(style.buttonColor);
        textView.setGravity(Gravity.CENTER);
        if (z) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Only vertical padding is set; horizontal padding stays zero.
        textView.setPadding(0, dp(context, 8.0f), 0, dp(context, 8.0f));
        return textView;
    }

    public static GradientDrawable activityBackground(Activity activity, int i) {
        GradientDrawable solidRoundedDrawable = solidRoundedDrawable(activity, style.highlightColor, i);
        solidRoundedDrawable.setStroke(dp(activity, 1.0f), style.borderColor);
        return solidRoundedDrawable;
    }

    /**
     * Fixed colours of the swipe control, the same in both themes: a light neutral track and a
     * muted arrow while idle, a red track in cancel mode, and a white thumb under the tinted bell.
     */
    public static final class Palette {
        public static final int TRACK = 0xFFEADDD2;
        public static final int CANCEL_TRACK = 0xFFB3261E;
        public static final int THUMB = 0xFFFEFEFE;
        public static final int ARROW = 0xFF6E5967;
    }
}
