/*
 * Image view whose height is always one third of the offered width, ignoring the height spec; 900
 * px wide gives 300 px tall.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;

public final class AspectImageView extends ImageView {
    public AspectImageView(final Context ctx) {
        super(ctx);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int w=MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w,w/3); // نسبة 3:1
    }
}
