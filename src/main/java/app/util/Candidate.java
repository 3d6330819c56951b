/*
 * Mutable record of a rank and three weights; ValueComparator kind 0 sorts by rank.
 */
package app.util;

public final class Candidate {

    public int rank;

    public double weightX;

    public double weightY;

    public double weightZ;
}
