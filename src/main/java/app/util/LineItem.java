/*
 * Immutable list row. ItemCollector builds ordinary rows with trimmed, non-blank text, and builds
 * separators with empty text, zero value and both flags false.
 */
package app.util;

/** One row of a list; separators are blank rows. */
public final class LineItem {

    public final String text;

    public final int textSize;

    public final boolean bold;

    public final boolean centered;

    /** Whether the row is a blank separator. */
    public final boolean separator;

    public LineItem(String text, int textSize, boolean bold, boolean centered, boolean separator) {
        this.text = text;
        this.textSize = textSize;
        this.bold = bold;
        this.centered = centered;
        this.separator = separator;
    }
}
