/*
 * Draws a pill-shaped track with a round thumb and an arrow, and turns a horizontal drag into a
 * confirmation passed to SwipeListener. All gesture data lives in a SwipeTracker. Its direction
 * selects idle (3), cancel (2) or order (any other), paused blocks input after a commit, and
 * offset places the thumb along the travel. onSizeChanged sizes the tracker's range from the view
 * width, onTouchEvent feeds it pointer moves and decides the commit on lift, and setState lets the
 * owner switch direction and pause. The same confirmation is offered through an accessibility
 * action.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import app.util.SwipeTracker;

import com.selvalor.boxit.R;

/**
 * Drag-to-order / drag-to-cancel slider.
 *
 * <p>Released early it springs back; past 55% of the travel, or past 35% with a fast fling, it
 * confirms. Direction 2 is cancel, 3 is idle.
 */
public final class SwipeButton extends View {
    /**
     * Shared by drawing, touch handling and accessibility; it is reset on resize, on detach and on
     * state changes.
     */
    public final SwipeTracker swipeState;

    public final Drawable icon;
    public final Paint paint;
    public String label;
    public SwipeListener listener;
    /**
     * Pointer id of the finger driving the drag, or INVALID_POINTER_ID when there is none.
     */
    public int activePointer;
    // State re-applied by flushPending() when pending is set.
    public int mode;
    public boolean armed;
    /**
     * Makes the threshold tick fire at most once per gesture.
     */
    public boolean hapticFired;
    public boolean pending;
    public String description;

    public SwipeButton(Activity context) {
        super(context);
        swipeState = new SwipeTracker();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        label = "";
        activePointer = MotionEvent.INVALID_POINTER_ID;
        mode = 3;
        description = "";
        setId(R.id.swipe);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(true);
        // Tinted to the order-track colour; a missing drawable simply draws no icon.
        icon = context.getDrawable(R.drawable.ic_bell);
        if (icon != null) icon.setTint(0xFF4A2341);
        // Starts idle with a placeholder range and slop until onSizeChanged supplies the measured
        // range and the system touch slop.
        swipeState.direction = 3;
        swipeState.range = 1f;
        swipeState.slop = 8f;
    }

    /** Re-applies a state that arrived during a gesture. */
    public final void flushPending() {
        // pending is cleared first, then the saved mode, description and armed values are applied
        // once.
        if (!pending) return;
        pending = false;
        setState(mode, description, armed);
    }

    /** Applies the order/cancel state. */
    public final void setState(int mode, String description, boolean armed) {
        // A new label abandons any drag in progress, including the tracked pointer.
        if (!label.equals(description)) {
            swipeState.reset();
            activePointer = MotionEvent.INVALID_POINTER_ID;
        }
        label = description;
        // Changing the direction or the pause state resets the tracker. armed maps onto paused, so
        // armed=true blocks both touch and accessibility confirmation.
        if (mode != swipeState.direction || armed != swipeState.paused) swipeState.reset();
        swipeState.direction = mode;
        swipeState.paused = armed;
        setContentDescription(
                getContext().getString(
                        mode == 2 ? R.string.swipe_cancel : R.string.swipe_order));
        invalidate();
    }

    public final void confirm() {
        performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS);
        // The listener receives the direction in force at confirmation, 2 for cancel.
        if (listener != null) listener.onSwipeConfirmed(swipeState.direction);
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Detaching drops the gesture so a reattached view starts clean.
        swipeState.reset();
        activePointer = MotionEvent.INVALID_POINTER_ID;
        pending = false; // drop any deferred state refresh
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float railPad = 8f * d;
        float thumbR = 30f * d;
        final boolean cancel = swipeState.direction == 2;
        final boolean idle = swipeState.direction == 3;
        int track = idle ? Styles.Palette.TRACK : (cancel ? Styles.Palette.CANCEL_TRACK : 0xFF4A2341);
        paint.setColor(track);
        canvas.drawRoundRect(
                0, 0, getWidth(), getHeight(), getHeight() / 2f, getHeight() / 2f, paint);
        // Thumb travels between the left-right insets.
        float travel = Math.max(1f, getWidth() - (railPad + thumbR) * 2f);
        // Cancel moves the thumb rightward from the left end, and any other direction moves it
        // leftward from the right end. Example: density 2 and width 600 give insets of 76 and
        // travel of 448, so offset 0.5 in order mode centres the thumb at 300.
        float cx = cancel
                ? railPad + thumbR + swipeState.offset * travel
                : getWidth() - railPad - thumbR - swipeState.offset * travel;
        // Clamped so an offset outside 0..1 never draws the thumb past either end.
        cx = Math.max(railPad + thumbR, Math.min(getWidth() - railPad - thumbR, cx));
        paint.setColor(Styles.Palette.THUMB);
        canvas.drawCircle(cx, getHeight() / 2f, thumbR, paint);
        if (icon != null) {
            int half = (int) (20f * d);
            int icx = (int) cx;
            icon.setBounds(icx - half, getHeight() / 2 - half, icx + half, getHeight() / 2 + half);
            icon.draw(canvas);
        }
        paint.setColor(idle ? Styles.Palette.ARROW : 0xFFFEFEFE);
        paint.setStrokeWidth(3f * d);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float mx = getWidth() / 2f, my = getHeight() / 2f;
        // Arrow points the way the thumb travels.
        float sign = cancel ? 1f : -1f;
        float wing = 8f * sign * d;
        // A 36 dp shaft through the centre, with two 10 dp wings meeting at its tip.
        canvas.drawLine(mx - 18f * d * sign, my, mx + 18f * d * sign, my, paint);
        canvas.drawLine(mx + 18f * d * sign, my, mx + wing, my - 10f * d, paint);
        canvas.drawLine(mx + 18f * d * sign, my, mx + wing, my + 10f * d, paint);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // No action is published while idle or paused, matching the times when touches are
        // ignored.
        if (swipeState.paused || swipeState.direction == 3) return;
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                R.id.a11y_trigger,
                getContext()
                        .getString(
                                swipeState.direction == 2
                                        ? R.string.a11y_cancel
                                        : R.string.a11y_order)));
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        float usable = w - Styles.dp(getContext(), 76); // thumb diameter + both insets
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        SwipeTracker st = swipeState;
        st.reset();
        // Matches the thumb travel used in onDraw, floored at 1 so a very narrow view still gets a
        // positive range.
        st.range = Math.max(1f, usable);
        st.slop = slop;
        // A resize in the middle of a gesture drops the drag.
        activePointer = MotionEvent.INVALID_POINTER_ID;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // No gestures while idle or while a confirmed action is pending.
        if (swipeState.direction == 3 || swipeState.paused) return false;
        boolean commit = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                {
                    activePointer = event.getPointerId(0);
                    hapticFired = false;
                    // Stops scrolling parents from intercepting while the thumb may be dragged;
                    // this is released again if the move goes off-axis.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    float x = event.getX(), y = event.getY();
                    long ms = event.getEventTime();
                    if (!swipeState.paused && swipeState.direction != 3) {
                        swipeState.tracking = true;
                        swipeState.cancelled = false;
                        swipeState.peakVelocity = 0f;
                        swipeState.offset = 0f;
                        swipeState.lastX = x;
                        swipeState.anchorX = x;
                        swipeState.anchorY = y;
                        swipeState.lastTimeMs = ms;
                    }
                    // Returning true on down is what lets this view receive the following move and
                    // up events.
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                {
                    int i = event.findPointerIndex(activePointer);
                    // If the tracked finger is no longer in the event, the drag is abandoned.
                    if (i < 0) {
                        swipeState.reset();
                    } else {
                        swipeState.onMove(event.getX(i), event.getY(i), event.getEventTime());
                        // An off-axis gesture goes back to the scrolling parent.
                        if (swipeState.cancelled && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        // The same 55% threshold as the commit rule, marking the point where a
                        // release alone commits.
                        if (!hapticFired && swipeState.offset >= 0.55f) {
                            hapticFired = true;
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                    }
                    break;
                }
            case MotionEvent.ACTION_UP:
                {
                    int i = event.findPointerIndex(activePointer);
                    // Cleared first, so the pointer id is gone whichever branch runs.
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    if (i >= 0) {
                        float x = event.getX(i), y = event.getY(i);
                        long ms = event.getEventTime();
                        if (swipeState.tracking && !swipeState.cancelled && !swipeState.paused) {
                            // A finger that rested before lifting does not count as a fling.
                            if (ms - swipeState.lastTimeMs > 120L) swipeState.peakVelocity = 0f;
                            // The lift position is folded in only if the finger moved since the
                            // last MOVE.
                            if (x != swipeState.lastX) swipeState.onMove(x, y, ms);
                            if (!swipeState.cancelled) {
                                float offset = swipeState.offset;
                                // Example: offset 0.6 commits at any velocity, 0.4 commits only
                                // with a velocity of at least 800, and 0.3 never commits and
                                // springs back.
                                commit = offset >= 0.55f || offset >= 0.35f && swipeState.peakVelocity >= 800f;
                            }
                            swipeState.tracking = false;
                            if (commit) {
                                // A committed thumb stays at the far end, and paused blocks
                                // further gestures until setState changes it.
                                swipeState.paused = true;
                                swipeState.offset = 1f;
                            } else {
                                swipeState.offset = 0f;
                            }
                        } else {
                            // A drag that was off-axis, not tracking or paused is reset without
                            // confirming.
                            swipeState.reset();
                        }
                        if (commit) confirm();
                    }
                    // A state that arrived during the gesture is applied only now.
                    flushPending();
                    break;
                }
            case MotionEvent.ACTION_POINTER_UP:
                {
                    // Only the tracked finger going up ends the drag.
                    int released = event.getActionIndex();
                    if (event.getPointerId(released) == activePointer) {
                        swipeState.reset();
                        activePointer = MotionEvent.INVALID_POINTER_ID;
                        flushPending();
                    }
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                // A gesture cancelled by the system never confirms.
                swipeState.reset();
                activePointer = MotionEvent.INVALID_POINTER_ID;
                flushPending();
                break;
        }
        invalidate();
        // Every event that is not ignored is consumed and triggers a redraw.
        return true;
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle args) {
        // Guarded to exactly what onInitializeAccessibilityNodeInfo publishes.
        if (action == R.id.a11y_trigger && !swipeState.paused && swipeState.direction != 3) {
            // Mirrors a committed swipe: the thumb jumps to the end, input pauses and the listener
            // fires.
            swipeState.reset();
            swipeState.paused = true;
            swipeState.offset = 1f;
            confirm();
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }
}
