/*
 * Converts between 1-based ordinals and indexes and builds prefixes of a fixed 1..9 table.
 */
package app.util;

public abstract class OrdinalUtils {

  public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8, 9};

  // Converts a 1-based ordinal to a 0-based index; 0 is rejected.
  // Example: toZeroBased(1) = 0, toZeroBased(9) = 8.
  public static int toZeroBased(int ordinal) {
    if (ordinal == 0) throw new NullPointerException();
    // Negative ordinals are not checked: -1 gives -2.
    return ordinal - 1;
  }

  // Returns {1, 2, …, n}.
  // Example: copyPrefix(3) = {1, 2, 3}.
  public static int[] copyPrefix(int n) {
    int[] result = new int[n];
    // An n above 9 throws from arraycopy; a negative n throws on allocation.
    System.arraycopy(SEQUENCE, 0, result, 0, n);
    return result;
  }
}
