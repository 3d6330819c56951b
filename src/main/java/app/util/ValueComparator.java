/*
 * Raw Comparator whose kind, fixed at construction, decides how compare casts its arguments;
 * passing the other element type throws ClassCastException.
 */
package app.util;

import java.util.Comparator;

/** Kind 0 orders Candidates by descending rank; any other kind orders double[] by their first element. */
public final class ValueComparator implements Comparator {
    public final int kind;

    public ValueComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                return ((Candidate) second).rank - ((Candidate) first).rank;
            
            default:
                // Sorts ascending, and Double.compare places NaN after every other value.
                return Double.compare(((double[]) first)[0], ((double[]) second)[0]);
        }
    }
}
