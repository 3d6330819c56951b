/*
 * Refreshes the activity's views once a second, but only while the screen is "otp", "onboarding"
 * or "receive". It reposts itself on `mainHandler` every time, so it keeps running until it is
 * removed from that handler.
 */
package app.callbacks;

import com.selvalor.boxit.MainActivity;

public final class StatusPollTask implements Runnable {
    public final MainActivity activity;

    public StatusPollTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.currentScreen.equals("otp") || activity.currentScreen.equals("onboarding") || activity.currentScreen.equals("receive")) {
            activity.updateViews();
        }
        activity.mainHandler.postDelayed(this, 1000L);
    }
}
