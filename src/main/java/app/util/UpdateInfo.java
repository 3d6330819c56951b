/*
 * Immutable app-update record: status 1 none, 2 optional, 3 required, with the latest version
 * code and name, the APK path on the update host, its SHA-256 (lowercase hex) and size. DEFAULT
 * means "no update". matchesExpected compares a hash pair and, when the expected size is
 * positive, the size pair.
 */
package app.util;

public final class UpdateInfo {
  public static final UpdateInfo DEFAULT = new UpdateInfo(1, 0, "", "", "", 0L);

  public final int status, code;
  public final String version, url, sha256;
  public final long size;

  public UpdateInfo(int status, int code, String version, String url, String sha256, long size) {
    this.status = status;
    this.code = code;
    this.version = version;
    this.url = url;
    this.sha256 = sha256;
    this.size = size;
  }

  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    return sb.toString();
  }

  // An expected size of 0 or less is not checked; the hashes must match exactly.
  public static boolean matchesExpected(String expectedSha, String actualSha, long expectedSize, long actualSize) {
    return expectedSha != null && expectedSha.equals(actualSha) && (expectedSize <= 0 || expectedSize == actualSize);
  }
}
