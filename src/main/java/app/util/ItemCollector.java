/*
 * Builds an ordered ArrayList of LineItem rows, dropping blank text, and formats prices with a
 * currency suffix.
 */
package app.util;

import java.util.ArrayList;

/** Collects LineItems in order. */
public final class ItemCollector {

    public final ArrayList items = new ArrayList();

    /** Formats an amount followed by the ل.س currency suffix. */
    public static String formatPrice(long value) {
        return AppUtils.formatThousands(value) + " ل.س";
    }

    public final void addItem(String text, int textSize, boolean bold, boolean centered) {
        // Null or whitespace-only text is skipped without notice, so items can hold fewer rows
        // than there were addItem calls.
        if (text == null || text.trim().isEmpty()) return;
        items.add(new LineItem(text.trim(), textSize, bold, centered, false));
    }

    /** Appends a blank separator row. */
    public final void addSeparator() {
        items.add(new LineItem("", 0, false, false, true));
    }
}
