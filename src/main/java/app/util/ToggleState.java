/*
 * Mutable pair of an enabled flag and a count, with no logic.
 */
package app.util;

public final class ToggleState {
    public boolean enabled;

    public int count;
}
