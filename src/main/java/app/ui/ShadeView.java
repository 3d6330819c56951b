/*
 * Decorative view that fills its bounds with a background color and, when the accent color is not
 * transparent, draws an accent band along the left edge whose right side slants.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class ShadeView extends View {
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final boolean slanted;

    public ShadeView(Context context, int backgroundColor, int accentColor) {
        super(context);
        backgroundPaint.setColor(backgroundColor);
        // A transparent accent turns off the band entirely instead of drawing an invisible path.
        slanted = accentColor != Color.TRANSPARENT;
        accentPaint.setColor(accentColor);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0F, 0F, width, height, backgroundPaint);
        if (!slanted) {
            return;
        }
        Path path = new Path();
        path.moveTo(0F, 0F);
        // The band ends at 42% of the width along the top edge and at 30% along the bottom edge;
        // for a width of 100 that is x=42 at the top and x=30 at the bottom.
        path.lineTo(width * 0.42F, 0F);
        path.lineTo(width * 0.30F, height);
        path.lineTo(0F, height);
        path.close();
        canvas.drawPath(path, accentPaint);
    }
}
