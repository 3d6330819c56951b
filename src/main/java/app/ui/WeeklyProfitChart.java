/*
 * Draws a fixed-height, seven-slot bar chart from dailyValues. Each positive value is scaled
 * against the largest value, so the biggest bar reaches the top padding. Slots are laid out from
 * the right edge, and a label from AppUtils.ARABIC_LETTERS goes under each slot. When no value is
 * positive, a centered message is drawn above the axis and no bars appear.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util.AppUtils;
import com.selvalor.boxit.MainActivity;

/**
 * Lightweight, non-interactive bar chart for the weekly summary: one bar per
 * day, index 0 drawn rightmost, with a day label under each bar.
 */
public final class WeeklyProfitChart extends View {
    /**
     * The paints are built once in the constructor and reused on every draw. Axis and label colors
     * are read from Styles.style only at construction.
     */
    public final Paint barPaint;
    public final Paint axisPaint;
    public final Paint labelPaint;
    // One value per bar; index 0 is drawn rightmost.
    public long[] dailyValues = new long[7];

    public WeeklyProfitChart(MainActivity context) {
        super(context);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(0xFF4A2341);
        barPaint.setStyle(Paint.Style.FILL);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Styles.style.borderColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(Styles.dp(context, 1));
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Styles.style.hintColor);
        labelPaint.setTextSize(Styles.dp(context, 11));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription("مخطط أرباح الأسبوع");
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is the spec size whatever its mode; height is always 110 dp and heightMeasureSpec
        // is ignored.
        setMeasuredDimension(width, Styles.dp(getContext(), 110));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float labelHeight = Styles.dp(getContext(), 16);
        float topPadding = Styles.dp(getContext(), 6);
        // The bars grow upward from this axis line, and the 16 dp strip below it holds the day
        // labels.
        float baseline = height - labelHeight;

        canvas.drawLine(0, baseline, width, baseline, axisPaint);

        // The seven slots share the width equally, and each bar fills 45% of its slot: a 700 px
        // width gives 100 px slots and 45 px bars.
        float slot = width / 7f;
        float barWidth = slot * 0.45f;
        float cornerRadius = Styles.dp(getContext(), 3);

        // Empty-state: a quiet centered message instead of nothing at all.
        boolean hasData = false;
        // Only strictly positive values count, so a null array or one holding only zeros or
        // negatives shows the empty message.
        if (dailyValues != null) {
            for (long value : dailyValues) {
                if (value > 0) {
                    hasData = true;
                    break;
                }
            }
        }
        if (!hasData) {
            canvas.drawText("لا أرباح هذا الأسبوع بعد", width / 2f, baseline / 2f + labelPaint.getTextSize() / 2f - Styles.dp(getContext(), 4), labelPaint);
        }

        // usableHeight is truncated to whole pixels. If the view is too short for the padding and
        // labels, it is zero or negative and every bar stays at zero.
        int usableHeight = (int) (baseline - topPadding);
        int[] barHeights = new int[7];
        if (dailyValues != null && usableHeight > 0) {
            long maxValue = 0;
            for (long value : dailyValues) {
                maxValue = Math.max(maxValue, value);
            }
            if (maxValue > 0) {
                for (int i = 0; i < 7; i++) {
                    // Missing entries in a shorter array are treated as zero. Entries past index 6
                    // still raise maxValue but are never drawn.
                    long value = i < dailyValues.length ? dailyValues[i] : 0;
                    if (value <= 0) {
                        barHeights[i] = 0;
                        continue;
                    }
                    // Scaling is done in double. With usableHeight 80 and maxValue 500, a value of
                    // 500 gives 80, while a value of 5 gives round(0.8) = 1, which the next line
                    // raises to 2.
                    int scaled = (int) Math.round((double) value * usableHeight / maxValue);
                    // Keep every non-zero day from collapsing to an invisible
                    // hairline next to a much bigger one.
                    barHeights[i] = Math.min(usableHeight, Math.max(2, scaled));
                }
            }
        }

        // Bars are laid out right-to-left: index 0 is the rightmost slot.
        for (int i = 0; i < 7; i++) {
            // Index 0 is centered at width − slot/2 and index 6 at slot/2.
            float centerX = width - (i + 0.5f) * slot;
            int barH = barHeights[i];
            if (barH > 0) {
                canvas.drawRoundRect(centerX - barWidth / 2, baseline - barH, centerX + barWidth / 2, baseline, cornerRadius, cornerRadius, barPaint);
            }
            // ARABIC_LETTERS needs at least seven entries. The label baseline sits 2 dp above the
            // bottom edge.
            canvas.drawText(AppUtils.ARABIC_LETTERS[i], centerX, height - Styles.dp(getContext(), 2), labelPaint);
        }
    }
}
