/*
 * On every scroll change, asks the host which item is centered and passes that index to
 * updateDots.
 */
package app.ui;

import android.view.View;

public final class ScrollListener implements View.OnScrollChangeListener {
    public final AdCarousel host;

    public ScrollListener(AdCarousel host) {
        this.host = host;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        host.updateDots(host.findCenteredIndex());
    }
}
