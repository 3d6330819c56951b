/*
 * Immutable map tile: zoom and tile x/y plus the tile's left and top pixel offsets; toKey uses only
 * zoom/x/y, so tiles differing only in offset share a key.
 */
package app.util;

public final class MapTile {

  public final int zoom, x, y;
  public final float left;
  public final float top;

  public MapTile(int zoom, int x, int y, float left, float top) {
    this.zoom = zoom;
    this.x = x;
    this.y = y;
    this.left = left;
    this.top = top;
  }

  // Returns the three parts joined with '/'.
  // Example: new MapTile(6, 0, -1, 3f, 2f).toKey() = "6/0/-1"
  public final String toKey() {
    return zoom + "/" + x + "/" + y;
  }
}
