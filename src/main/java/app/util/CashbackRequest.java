/*
 * Mutable cashback request record with empty-string and -1 defaults; getLabel appends
 * requestNumber to a fixed label only when it is positive, otherwise returns another fixed label.
 */
package app.util;

import java.util.ArrayList;

public final class CashbackRequest {
  public String id = "", itemsSummary = "", customerAlias = "", note = "";
  public long goodsTotal = -1, requestNumber, discount, deadlineAt;
  public boolean freeDelivery, paidFromWallet;
  public final ArrayList items = new ArrayList();
  public final ArrayList linePrices = new ArrayList();
  public long deliveryFare = -1;
  public final String  getLabel() { return requestNumber > 0 ? "طلب كاش باك " + requestNumber : "طلب كاش باك جديد"; }
}
