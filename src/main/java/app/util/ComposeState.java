/*
 * Holds compose text and a step starting at 1; reset restores both but keeps the view.
 */
package app.util;

import app.callbacks.ReopenHandler;

public final class ComposeState {
  public final ReopenHandler view;
  public String text = "";
  public int step = 1;

  public ComposeState(ReopenHandler v) { view = v; }
  public final void reset() { text = ""; step = 1; }
}
