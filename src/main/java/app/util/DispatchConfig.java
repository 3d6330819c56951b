/*
 * Mutable dispatch settings and selection shared through DispatchState, which reads setupRequired,
 * candidates and selectedOrder and writes selectedOrder and lastClosedStatus.
 */
package app.util;

import android.os.SystemClock;

import java.util.ArrayList;

public final class DispatchConfig {
  public ActiveOrder selectedOrder;
  public boolean forced; public long serverTime;
  /**
   * True by default, which makes DispatchState.computeMode return 3 until cleared.
   */
  public boolean setupRequired = true;
  public String lastClosedStatus = "", approvalStatus = "approved";
  public String approvalNote = "", restaurantName = "";
  // Candidate orders; when empty, selectedOrder alone is used
  public final ArrayList candidates = new ArrayList();
  public boolean locationProposalPending;
  public int pollAfter = 20, minFare, maxFare, maxPrepMinutes = 180;
  public String mode = "legacy", prepEnteredBy = "restaurant";
  public String source = "admin_entered", message = "";
  // elapsedRealtime (ms) when this config was built: the local clock reading for serverTime
  public long syncedElapsed = SystemClock.elapsedRealtime();
}
