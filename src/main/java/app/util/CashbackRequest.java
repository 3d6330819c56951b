/*
 * Mutable cashback request record with empty-string and -1 defaults; getLabel appends
 * requestNumber to a fixed label only when it is positive, otherwise returns another fixed label.
 */
package app.util;

import java.util.ArrayList;

public final class CashbackRequest {
  public String storeName = "", customerName = "", note = "", status = "";
  public long orderId = -1, requestNumber, amount, createdAt;
  public boolean settled, approved;
  public final ArrayList items = new ArrayList();
  public final ArrayList tags = new ArrayList();
  public long expiresAt = -1;
  public final String  getLabel() { return requestNumber > 0 ? "طلب كاش باك " + requestNumber : "طلب كاش باك جديد"; }
}
