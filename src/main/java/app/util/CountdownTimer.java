/*
 * Holds three public times set by callers; secondsLeft turns the chosen difference into whole
 * seconds.
 */
package app.util;

/**
 * Tracks a countdown against one of two end times, switching from the first
 * to the second at switchTime.
 */
public final class CountdownTimer {

    /** Milliseconds per whole second. */
    private static final long MILLIS_PER_SECOND = 1000;

    /** Upper bound of the returned seconds. */
    private static final long MAX_SECONDS = 3600;

    public long endTime;

    public long altEndTime;

    public long switchTime;

    /**
     * Returns the whole seconds remaining, rounded up and clamped to
     * [0, MAX_SECONDS]. While the first argument is before switchTime, the
     * second argument is measured against altEndTime; otherwise the first
     * argument is measured against endTime.
     */
    public final int secondsLeft(long elapsedNow, long wallNow) {
        long remaining = elapsedNow >= switchTime ? endTime - elapsedNow : altEndTime - wallNow;
        // Adding 999 before dividing rounds up: 1500 ms gives 2 and 1 ms gives 1. A remaining time
        // of -500 ms gives 0, and -2000 ms gives -1, which max clamps to 0. At the other end,
        // 5,000,000 ms is capped at 3600.
        return (int) Math.max(0,
                Math.min(MAX_SECONDS, (remaining + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND));
    }

}
