/*
 * Immutable version triple plus two float values; toKey uses only the triple, so versions
 * differing only in scaleFactor or ratio share a key.
 */
package app.util;

public final class Version {

  public final int major, minor, patch;
  public final float scaleFactor;
  public final float ratio;

  public Version(int major, int minor, int patch, float scaleFactor, float ratio) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
    this.scaleFactor = scaleFactor;
    this.ratio = ratio;
  }

  // Returns the three parts joined with '/'.
  // Example: new Version(6, 0, -1, 3f, 2f).toKey() = "6/0/-1"
  public final String toKey() {
    return major + "/" + minor + "/" + patch;
  }
}
