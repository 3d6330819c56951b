/*
 * Immutable widget status snapshot; the constructor turns a null note or order id into "" and a
 * negative priority into 0, and toLogString names the code.
 */
package app.util;

public final class WidgetStatus {
  public final int stateCode, priority;
  public final String title, orderId, note;
  public final boolean urgent;

  public WidgetStatus(int state, String title, String note, String orderId, boolean urgent, int priority) {
    this.stateCode = state;
    this.title = title;
    this.note = note == null ? "" : note;
    this.orderId = orderId == null ? "" : orderId;
    this.urgent = urgent;
    this.priority = Math.max(0, priority);
  }

  // Returns the state name and fields joined with '|'.
  public final String toLogString() {
    String n;
    switch (stateCode) {
      case 2: n = "NOT_RESTAURANT"; break;
      case 8: n = "SETUP"; break;
      case 1: n = "LOGIN"; break;
      case 9: n = "IDLE"; break;
      case 3: n = "SENDING"; break;
      case 4: n = "CANCELLING"; break;
      case 5: n = "WAITING"; break;
      case 6: n = "ON_WAY"; break;
      case 7: n = "REVIEW"; break;
      default: n = "null";
    }
    // Example: state 3, title "r1", null note and order id, priority -2 gives "SENDING|r1|||false|0";
    // unknown codes print "null", as does a null title.
    return n + "|" + title + "|" + note + "|" + orderId + "|" + urgent + "|" + priority;
  }
}
