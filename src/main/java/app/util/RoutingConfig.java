/*
 * Validated routing settings: create filters roles and clamps values before the constructor stores
 * them, and serialize writes them as one '|'-separated line.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RoutingConfig {
  // Accepted roles: "store", "delegate" and, when allowed, "customer".
  public final List roles;
  public final boolean autoAssign, rejectMock;
  public final String source;
  public final int waitSeconds, timeoutSeconds;

  public RoutingConfig(ArrayList roles, boolean autoAssign, String source, int waitSeconds, int timeoutSeconds,
      boolean rejectMock) {
    // Wraps the given list without copying, so later changes to it show through.
    this.roles = Collections.unmodifiableList(roles);
    this.autoAssign = autoAssign;
    this.source = source;
    this.waitSeconds = waitSeconds;
    this.timeoutSeconds = timeoutSeconds;
    this.rejectMock = rejectMock;
  }

  public static RoutingConfig createAdminDefault() {
    return create(null, false, "admin_entered", 100, 120, true);
  }

  public static RoutingConfig create(ArrayList roles, boolean allowCustomer, String source,
      int waitSeconds, int timeoutSeconds, boolean rejectMock) {
    // The allowCustomer argument both gates the customer role and becomes the autoAssign field;
    // rejectMock is stored as given.
    ArrayList accepted = new ArrayList();
    if (roles != null) {
      for (Object value : roles) {
        String role = (String) value;
        // Nulls and duplicates are skipped and at most three roles are kept.
        if (role == null || accepted.contains(role) || accepted.size() >= 3) continue;
        if (role.equals("store") || role.equals("delegate")
            || (role.equals("customer") && allowCustomer)) {
          accepted.add(role);
        }
      }
    }
    if (accepted.isEmpty()) accepted.add("store");
    // Unknown sources become admin_entered; waitSeconds outside 10..1000 becomes 100 and
    // timeoutSeconds outside 10..3600 becomes 120, so 5 gives 100 and 4000 gives 120.
    return new RoutingConfig(accepted, allowCustomer,
        "device_proposed".equals(source) || "device_auto".equals(source)
            ? source : "admin_entered",
        waitSeconds < 10 || waitSeconds > 1000 ? 100 : waitSeconds,
        timeoutSeconds < 10 || timeoutSeconds > 3600 ? 120 : timeoutSeconds,
        rejectMock);
  }

  public static String roleName(String role) {
    // Any other role, including null, gets the third label.
    return "delegate".equals(role) ? "مندوب" : "customer".equals(role) ? "مستخدم" : "مطعم";
  }

  public final String serialize() {
    StringBuilder chosen = new StringBuilder();
    for (Iterator it = roles.iterator(); it.hasNext();) {
      chosen.append((String) it.next());
      if (it.hasNext()) chosen.append(',');
    }
    // Example: roles store and delegate with createAdminDefault's other values give
    // "store,delegate|0|admin_entered|100|120|1".
    return chosen.toString() + '|' + (autoAssign ? 1 : 0) + '|' + source + '|'
        + waitSeconds + '|' + timeoutSeconds + '|' + (rejectMock ? 1 : 0);
  }
}
