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
  public final boolean customerEnabled, rejectMock;
  public final String source;
  public final int maxAccuracyMeters, maxAgeSeconds;

  public RoutingConfig(ArrayList roles, boolean customerEnabled, String source, int maxAccuracyMeters, int maxAgeSeconds,
      boolean rejectMock) {
    // Wraps the given list without copying, so later changes to it show through.
    this.roles = Collections.unmodifiableList(roles);
    this.customerEnabled = customerEnabled;
    this.source = source;
    this.maxAccuracyMeters = maxAccuracyMeters;
    this.maxAgeSeconds = maxAgeSeconds;
    this.rejectMock = rejectMock;
  }

  public static RoutingConfig createAdminDefault() {
    return create(null, false, "admin_entered", 100, 120, true);
  }

  public static RoutingConfig create(ArrayList roles, boolean customerEnabled, String source,
      int maxAccuracyMeters, int maxAgeSeconds, boolean rejectMock) {
    // customerEnabled gates the customer role and is stored too; rejectMock is stored as given.
    ArrayList accepted = new ArrayList();
    if (roles != null) {
      for (Object value : roles) {
        String role = (String) value;
        // Nulls and duplicates are skipped and at most three roles are kept.
        if (role == null || accepted.contains(role) || accepted.size() >= 3) continue;
        if (role.equals("store") || role.equals("delegate")
            || (role.equals("customer") && customerEnabled)) {
          accepted.add(role);
        }
      }
    }
    if (accepted.isEmpty()) accepted.add("store");
    // Unknown sources become admin_entered; maxAccuracyMeters outside 10..1000 becomes 100 and
    // maxAgeSeconds outside 10..3600 becomes 120, so 5 gives 100 and 4000 gives 120.
    return new RoutingConfig(accepted, customerEnabled,
        "device_proposed".equals(source) || "device_auto".equals(source)
            ? source : "admin_entered",
        maxAccuracyMeters < 10 || maxAccuracyMeters > 1000 ? 100 : maxAccuracyMeters,
        maxAgeSeconds < 10 || maxAgeSeconds > 3600 ? 120 : maxAgeSeconds,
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
    return chosen.toString() + '|' + (customerEnabled ? 1 : 0) + '|' + source + '|'
        + maxAccuracyMeters + '|' + maxAgeSeconds + '|' + (rejectMock ? 1 : 0);
  }
}
