/*
 * Builds URLs only from an http(s) origin and a fixed allow-list of paths, returning null for
 * anything else.
 */
package app.util;

import java.util.regex.Pattern;

public abstract class UrlRules {

  public static final Pattern ADMIN_ENTER_PATH =
      Pattern.compile("^/m-admin/enter\\?t=[0-9a-f]{48}$");
  public static final Pattern CALLBACK_PATH =
      Pattern.compile("^/cb/(\\?ref=[A-Z0-9]{8})?$");

  // Joins base and path when base is a plain http(s) origin and path is one of the
  // allowed paths; returns null otherwise.
  public static String buildAllowedUrl(String base, String path) {
    if (base == null || !base.matches("^https?://[A-Za-z0-9.:-]+$") || path == null) return null;
    return (ADMIN_ENTER_PATH.matcher(path).matches() || CALLBACK_PATH.matcher(path).matches()
            || "/selvalor/privacy.html".equals(path)
            || "/cb/#/selvalor-delegate".equals(path)
            || "/selvalor/delete-account.html".equals(path))
        ? base + path : null;
  }
}
