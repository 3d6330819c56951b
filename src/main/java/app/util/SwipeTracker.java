/*
 * Tracks a horizontal drag from an anchor, turning it into an offset as a fraction of range and
 * recording the fastest sampled speed; mostly vertical motion cancels it until reset.
 */
package app.util;

public final class SwipeTracker {

  public int direction;
  public float range, slop;
  public boolean tracking, paused, cancelled;
  public float anchorX, anchorY, offset, peakVelocity, lastX;
  public long lastTimeMs;

  public final void reset() { tracking = false; cancelled = false; offset = 0; peakVelocity = 0; }

  public final void onMove(float x, float y, long timeMs) {
    if (!tracking || paused || cancelled) return;

    float dx = x - anchorX;
    float dy = Math.abs(y - anchorY);
    // Example: with slop 10 and dx 8 the limit is max(30, 16) = 30, so vertical travel over 30
    // cancels.
    if (dy > Math.max(slop * 3, Math.abs(dx) * 2)) {
      cancelled = true;
      offset = 0;
      return;
    }
    if (Math.abs(dx) <= slop) return;

    if (timeMs > lastTimeMs) {
      float velocity = Math.abs((x - lastX) * 1000f / (timeMs - lastTimeMs));
      peakVelocity = Math.max(peakVelocity, velocity);
    }
    lastX = x;
    lastTimeMs = timeMs;

    // Example: range 200, dx -100 and direction 1 give 0.5; results clamp to -0.12..1.
    offset = Math.max(-0.12f, Math.min(1f, (direction == 1 ? -dx : dx) / range));
  }
}
