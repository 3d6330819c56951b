/*
 * Immutable list row. ItemCollector builds ordinary rows with trimmed, non-blank text, and builds
 * separators with empty text, zero value and both flags false.
 */
package app.util;

/** One row of a list; separators are blank rows. */
public final class LineItem {

    public final String text;

    public final int value;

    public final boolean highlighted;

    public final boolean editable;

    /** Whether the row is a blank separator. */
    public final boolean separator;

    public LineItem(String text, int value, boolean highlighted, boolean editable, boolean separator) {
        this.text = text;
        this.value = value;
        this.highlighted = highlighted;
        this.editable = editable;
        this.separator = separator;
    }
}
