/*
 * Immutable status event; the short constructor fills actor, detail and message with "", and only
 * a null message is replaced, other strings being kept as given.
 */
package app.util;

public final class StatusEvent {
  public final int code;
  public final long timestamp;  // compared with DispatchState.eventTime
  public final String type, actor, detail, message;

  public StatusEvent(int code, String type, long timestamp) {
    this(code, type, "", "", "", timestamp);
  }

  public StatusEvent(int code, String type, String actor, String detail, String message, long timestamp) {
    this.code = code;
    this.type = type;
    this.actor = actor;
    this.detail = detail;
    this.message = message == null ? "" : message;
    this.timestamp = timestamp;
  }
}
