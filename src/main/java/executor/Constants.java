/*
 * Two int constants, ONE and TWO, and an array holding them in that order.
 */
package executor;

public final class Constants {
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int[] VALUES = {ONE, TWO};

}
