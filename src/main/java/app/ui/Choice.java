/*
 * Immutable pair that ties an integer value to the ClosureDialog it belongs to.
 */
package app.ui;

public final class Choice {
    public final int value;
    public final ClosureDialog dialog;

    public Choice(ClosureDialog closureDialog, int i) {
        this.value = i;
        this.dialog = closureDialog;
    }
}
