/*
 * Overlay that dims everything outside a centered square and outlines the square with a rounded
 * stroke. The square is recomputed from the current size on every draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.selvalor.boxit.MainActivity;

public final class FocusFrameView extends View {
    public final Paint dimPaint = new Paint();
    public final Paint frameStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF frameRect = new RectF();

    public FocusFrameView(MainActivity activity) {
        super(activity);
        dimPaint.setColor(0x66000000);
        frameStrokePaint.setStyle(Paint.Style.STROKE);
        frameStrokePaint.setColor(0xFF4A2341);
        frameStrokePaint.setStrokeWidth(Styles.dp(activity, 3F));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The side is 70% of the shorter dimension; for 1000x2000 it is 700, so the frame spans x
        // 150..850 and y 650..1350.
        float frameSize = Math.min(width, height) * 0.70F;
        // Centered square frame; everything outside it is dimmed.
        frameRect.set((width - frameSize) / 2F, (height - frameSize) / 2F, (width + frameSize) / 2F, (height + frameSize) / 2F);

        // Full-width bands above and below, plus side bands between them, cover the outside
        // without overlapping, so the translucent dim is applied exactly once.
        canvas.drawRect(0F, 0F, width, frameRect.top, dimPaint);
        canvas.drawRect(0F, frameRect.bottom, width, height, dimPaint);
        canvas.drawRect(0F, frameRect.top, frameRect.left, frameRect.bottom, dimPaint);
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, dimPaint);

        float cornerRadius = Styles.dp(getContext(), 16F);
        canvas.drawRoundRect(frameRect, cornerRadius, cornerRadius, frameStrokePaint);
    }
}
