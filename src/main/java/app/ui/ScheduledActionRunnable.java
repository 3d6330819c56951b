/*
 * Ends location selection with no chosen location: mode 0 calls onSelected with status 4, mode 1
 * with status 2, and any other mode with status 3.
 */
package app.ui;

public final class ScheduledActionRunnable implements Runnable {
    public final int mode;
    public final LocationSampleListener target;
    public ScheduledActionRunnable(LocationSampleListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                target.onSelected(null, 4);
                break;
            case 1:
                target.onSelected(null, 2);
                break;
            case 2:
            default:
                target.onSelected(null, 3);
                break;
        }
    }
}
