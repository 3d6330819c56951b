/*
 * Throttles a repeated call: tryAcquire admits one pending call at least 150 ms after the last,
 * and checkValue frees that slot and returns 1 to ignore, 2 for a new value or 3 once blocked.
 */
package app.util;

public final class RateGate {

  static final long MIN_INTERVAL_MS = 150;

  /**
   * Starts at Long.MIN_VALUE / 2 so the first now - lastAttemptTime cannot overflow.
   */
  public long    lastAttemptTime = Long.MIN_VALUE / 2;
  public String  lastValue;
  public boolean pending;
  public boolean blocked;

  public final synchronized boolean tryAcquire(long now) {
    if (blocked || pending || now - lastAttemptTime < MIN_INTERVAL_MS) return false;
    pending = true;
    lastAttemptTime = now;
    return true;
  }

  // Releases the call slot before any early return so a null value can never wedge the gate.
  public final synchronized int checkValue(String value) {
    pending = false;
    if (blocked || value == null) return 1;
    if (PayLinks.extractToken(value) != null) {
      blocked = true;
      return 3;
    }
    if (value.equals(lastValue)) return 1;
    lastValue = value;
    return 2;
  }
}
