/*
 * Draws a square board of black cells from a BitWriter's boolean grid, using bitPos as the grid's
 * side length, with a four-cell margin on every side inside the view padding.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.util.BitWriter;

import com.selvalor.boxit.MainActivity;

/** Renders a QR code (or any binary matrix pattern). */
public final class BoardView extends View {
    public BitWriter board;
    /**
     * Black and without anti-aliasing, so adjacent cells keep hard edges.
     */
    public final Paint paint = new Paint();

    public BoardView(MainActivity activity) {
        super(activity);
        Paint paint = new Paint();
        this.paint.setColor(0xFF000000);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(false);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        int pad = Styles.dp(activity, 10);
        setPadding(pad, pad, pad, pad);
        setBackground(Styles.solidRoundedDrawable(activity, 0xFFFFFFFF, 16));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height follows the width so the board is always square; the height spec is ignored.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (board == null) return;
        float side = getWidth() - getPaddingLeft() - getPaddingRight();
        float box = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(side, box);
        if (size <= 0) return;
        // Eight extra cells, four per side. Example: a 21-cell board in 290 px gives a cell of 10,
        // and cell (0,0) starts 40 px inside the padding.
        float cell = size / (board.bitPos + 8); // leave the quiet zone
        float x0 = getPaddingLeft();
        float y0 = getPaddingTop();
        for (int y = 0; y < board.bitPos; ++y) {
            for (int x = 0; x < board.bitPos; ++x) {
                // The buffer must hold a boolean[][] at least bitPos square. A set cell is drawn,
                // and a clear one leaves the white background showing.
                if (!((boolean[][]) board.buffer)[y][x]) continue;
                // The + 0.5f overlap avoids sub-pixel seams between cells.
                canvas.drawRect(
                        x0 + (x + 4) * cell,
                        y0 + (y + 4) * cell,
                        x0 + (x + 4) * cell + cell + 0.5f,
                        y0 + (y + 4) * cell + cell + 0.5f,
                        paint);
            }
        }
    }
}
