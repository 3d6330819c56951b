/*
 * Immutable session token with enabled and verified flags, set once in the constructor.
 */
package app.util;

public final class SessionInfo {
  public final boolean enabled, verified;
  public final String token;

  public SessionInfo(String token, boolean enabled, boolean verified) {
    this.enabled = enabled;
    this.verified = verified;
    this.token = token;
  }
}
