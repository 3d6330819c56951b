/*
 * Validates user-entered ad text and colors: the link and phone patterns feed validateAddress, hex
 * colors are checked by one pattern and parsed to opaque ints, and addCharityBanner inserts a
 * formatted item into an ad list.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class InputRules {

  // Regex for a validated #RRGGBB hex value.
  public static final Pattern HEX_COLOR_PATTERN =
      Pattern.compile("^#[0-9A-Fa-f]{6}$");

  // Regex for image filenames (24 lowercase hex chars + extension).
  public static final Pattern IMAGE_FILE_PATTERN =
      Pattern.compile("^[0-9a-f]{24}\\.(jpg|png)$");

  // Unmodifiable list of color names.
  public static final List COLOR_NAMES =
      Collections.unmodifiableList(Arrays.asList("orange", "white", "blue", "green"));

  /**
   * Matches a scheme, a www prefix, a scheme separator or two short-link host names anywhere in
   * the text, ignoring case.
   */
  public static final Pattern LINK_PATTERN =
      Pattern.compile("(?i)https?|www\\.|://|wa\\.me|t\\.me");
  /**
   * A word, optional spaces, a dot or one of two other separator characters, optional spaces, then
   * a listed ending not followed by a letter or digit, so "shop . com" matches but "x.company"
   * does not.
   */
  public static final Pattern DOMAIN_PATTERN = Pattern.compile(
      "(?iu)[\\p{L}\\p{N}_-]+\\s*[.\u066b\u3002]\\s*(com|net|org|me|io|sy|app)(?![\\p{L}\\p{N}])");
  /**
   * Nine or more digits, each optionally followed by one space, hyphen or dot, so "0944 123 456"
   * matches.
   */
  public static final Pattern PHONE_PATTERN =
      Pattern.compile("(?:\\d[\\s\\-.]?){9,}");

  // Normalizes a color value to its opaque ARGB int (0xAARRGGBB), or
  // `fallback` if null/blank/malformed. Example: parseColor(0, "#FF8800") = 0xFFFF8800.
  public static int parseColor(int fallback, String value) {
    String hex = normalizeHexColor(value);
    // substring(1) drops the '#', and OR-ing 0xFF000000 forces full alpha.
    return hex.isEmpty() ? fallback : 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
  }

  /**
   * Returns "" when both texts pass, otherwise the message of the first failed rule in this order:
   * address length 2 to 40 after trimming, note at most 120, no links, no phone numbers; a null
   * address counts as empty and fails the length rule.
   */
  public static String validateAddress(String value, String note) {
    String address = value == null ? "" : value.trim();
    String noteText = note == null ? "" : note.trim();
    if (address.length() < 2 || address.length() > 40)
      return "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0645\u0646 \u0662 \u0625\u0644\u0649 \u0664\u0660 \u062d\u0631\u0641\u0627\u064b";
    if (noteText.length() > 120)
      return "\u0627\u0644\u0646\u0635 \u0623\u0637\u0648\u0644 \u0645\u0646 \u0661\u0662\u0660 \u062d\u0631\u0641\u0627\u064b";
    if (containsLink(address) || containsLink(noteText))
      return "\u0627\u0644\u0631\u0648\u0627\u0628\u0637 \u0648\u0627\u0644\u0645\u0648\u0627\u0642\u0639 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d\u0629 \u0641\u064a \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a";
    if (PHONE_PATTERN.matcher(AppUtils.toWesternDigits(address)).find()
        || PHONE_PATTERN.matcher(AppUtils.toWesternDigits(noteText)).find())
      return "\u0623\u0631\u0642\u0627\u0645 \u0627\u0644\u0647\u0648\u0627\u062a\u0641 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d\u0629 \u0641\u064a \u0627\u0644\u0625\u0639\u0644\u0627\u0646\u0627\u062a";
    return "";
  }

  public static boolean containsLink(String value) {
    String normalized = Normalizer.normalize(AppUtils.toWesternDigits(value),
        Normalizer.Form.NFKC);
    // The last check strips all whitespace, catching spaced-out text such as "w w w." that the
    // first two checks miss.
    return LINK_PATTERN.matcher(normalized).find()
        || DOMAIN_PATTERN.matcher(normalized).find()
        || LINK_PATTERN.matcher(normalized.replaceAll("\\s+", "")).find();
  }

  // Validates a #RRGGBB string, returns uppercase canonical form or "" if malformed.
  public static String normalizeHexColor(String s) {
    if (s == null || !HEX_COLOR_PATTERN.matcher(s.trim()).matches()) return "";
    return s.trim().toUpperCase(Locale.ROOT);
  }

  // Returns a map value as a trimmed string, or "" if the key is missing.
  public static String getTrimmedValue(Map m, String key) {
    // A null map throws NullPointerException and a non-String value throws ClassCastException.
    String v = (String) m.get(key);
    return v == null ? "" : v.trim();
  }

  // Adds a charity banner item to the ads list at position 1 (or end if shorter).
  // Percentage is capped at 10 and formatted as a human-readable message.
  // Returns a plain copy of the list if the percentage is not positive or is infinite.
  public static ArrayList addCharityBanner(ArrayList items, double percentage) {
    // The list is copied, so the caller's list is never changed; a null list gives an empty one.
    ArrayList result = items == null ? new ArrayList() : new ArrayList(items);
    String message;
    // Written as !(percentage > 0) so NaN also takes the no-banner path.
    if (!(percentage > 0) || Double.isInfinite(percentage)) {
      message = "";
    } else {
        // Example: 3.456 rounds to 3.46, 5 becomes 5.00 then "5", 12 caps to "10", and 0.001
        // rounds to zero and prints "0".
        BigDecimal rounded = BigDecimal.valueOf(Math.min(10, percentage))
          .setScale(2, RoundingMode.HALF_UP);
      if (rounded.signum() == 0) rounded = BigDecimal.ZERO.setScale(0);
      else rounded = rounded.stripTrailingZeros();
        message = "\uD83D\uDC9B " + rounded.toPlainString() + "% "
                + "\u0645\u0646 \u0623\u0631\u0628\u0627\u062d \u062a\u0637\u0628\u064a\u0642 \u0633\u0647\u0645 "
                + "\u0643\u0627\u0634 \u0628\u0627\u0643 \u062a\u0630\u0647\u0628 \u0644\u0644\u0623\u0639\u0645\u0627\u0644 \u0627\u0644\u062e\u064a\u0631\u064a\u0629 "
                + "\u0645\u0639 \u0643\u0644 \u0637\u0644\u0628.";
    }
    if (message.isEmpty()) return result;
    // Index min(1, size) puts the banner second, or first in an empty list.
    result.add(Math.min(1, result.size()),
        new AdItem(0, "charity", message, "", "charity", "", "", "", "", "", "", "", ""));
    return result;
  }
}
