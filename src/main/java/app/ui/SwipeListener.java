/*
 * Callback given the tracker direction when SwipeButton confirms.
 */
package app.ui;

/** Invoked once the swipe-to-confirm gesture completes. */
public interface SwipeListener {
    void onSwipeConfirmed(int polarity);
}
