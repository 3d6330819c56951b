/*
 * Mutable courier order as BoxitApi.parseActiveOrder fills it from the server's order object;
 * isActive is false once the status is delivered, cancelled or expired.
 */
package app.util;

public final class ActiveOrder {
  public String id = "", idempotencyKey = "", status = "", dispatchState = "", source = "";
  public String captainName = "", note = "", trackingStatus = "", orderStatus = "";
  public boolean cancellable;
  public long orderNumber, readyAt, captainArrivalAt, fee;
  public int prepMinutes, deliveryEtaMinutes, etaMinutes;

  public final boolean isActive() {
    return !status.equals("delivered") && !status.equals("cancelled") && !status.equals("expired");
  }
}
