/*
 * Mutable dispatch settings and selection shared through DispatchState, which reads enabled,
 * candidates and selectedOrder and writes selectedOrder and sourceTag.
 */
package app.util;

import android.os.SystemClock;

import java.util.ArrayList;

public final class DispatchConfig {
  public ActiveOrder selectedOrder;
  public boolean forced; public long selectedAt;
  /**
   * True by default, which makes DispatchState.computeMode return 3 until cleared.
   */
  public boolean enabled = true;
  public String sourceTag = "", approvalStatus = "approved";
  public String note = "", reason = "";
  // Candidate orders; when empty, selectedOrder alone is used
  public final ArrayList candidates = new ArrayList();
  public boolean confirmed;
  public int batchSize = 20, attempts, failures, timeoutSeconds = 180;
  public String mode = "legacy", vehicleType = "restaurant";
  public String source = "admin_entered", message = "";
  // elapsedRealtime (ms) when this config was built: the local clock reading for selectedAt
  public long syncedElapsed = SystemClock.elapsedRealtime();
}
