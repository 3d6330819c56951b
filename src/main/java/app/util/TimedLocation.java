/*
 * Immutable position with a radius and a start time in nanoseconds, from which secondsSince
 * measures elapsed time.
 */
package app.util;

public final class TimedLocation {

  public final double latitude, longitude;
  public final int radiusMeters;
  public final long startNanos;
  public final boolean enabled;

  public TimedLocation(double latitude, double longitude, float radiusMeters, long startNanos, boolean enabled) {
    this.latitude = latitude;
    this.longitude = longitude;
    // Negative radii become 0 and fractions round up, so 12.1 becomes 13.
    this.radiusMeters = (int) Math.ceil(Math.max(0, radiusMeters));
    this.startNanos = startNanos;
    this.enabled = enabled;
  }

  // Returns whole seconds (rounded up) from startNanos to now, or 0 if now is before startNanos.
  // Example: secondsSince(startNanos) = 0. secondsSince(startNanos + 5e9) = 5.
  public final long secondsSince(long now) {
    // Adding 999_999_999 rounds up, so 1.2 s gives 2.
    return Math.max(0, (now - startNanos + 999_999_999L) / 1_000_000_000L);
  }
}
