/*
 * Row-major boolean grid whose isSet reports false for any out-of-range coordinate instead of
 * throwing.
 */
package app.util;

public final class BoolGrid {
    public final boolean[] cells;
    public final int width;
    public final int height;

    public BoolGrid(boolean[] cells, int width, int height) {
        this.cells = cells;
        this.width = width;
        this.height = height;
    }

    public final boolean isSet(int x, int y) {
        // With width 3, (2, 1) reads cells[5]; inBounds runs first and short-circuits.
        return inBounds(x, y) && cells[y * width + x];
    }

    public final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }
}
