/*
 * Static numeric helpers with no shared state apart from the cached ln 2; the tolerance comparison
 * relies on the finiteness check to reject NaN or infinite arguments before subtracting.
 */
package com.norvabex;

/**
 * Basic but commonly used math functions.
 */
public final class MathUtil {
    
    // natural logarithm of 2
    private static final double LN_OF_2 = Math.log(2);

    public static final int compare(int value1, int value2) {
        if (value1 < value2) {
            return -1;
        } else if (value1 > value2) {
            return 1;
        } else {
            return 0;
        }
    }

    public static final boolean isDetermined(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static final boolean isEqual(double value1, double value2, double accuracy) throws IllegalArgumentException {
        if (!isDetermined(value1)) {
            throw new IllegalArgumentException("value1 " + value1);
        } else if (!isDetermined(value2)) {
            throw new IllegalArgumentException("value2 " + value2);
        } else if (!isDetermined(accuracy)) {
            throw new IllegalArgumentException("accuracy " + accuracy);
        }
        // The comparison is strict: a difference exactly equal to accuracy counts as unequal, and
        // an accuracy of zero or less never matches.
        if (Math.abs(value1 - value2) < accuracy) {
            return true;
        } else {
            return false;
        }
    }

    public static final double log2(double value) {
        return Math.log(value) / LN_OF_2;
    }

    public static final int floorPow2(int value) {
        if (value == 0) {
            return 0;
        }
        boolean isNegative = value < 0;
        if (isNegative) {
            value = -value;
        }
        // The highest set bit gives the exponent; e.g. -20 becomes 20 (binary 10100, 27 leading
        // zeros), so pow is 4 and the result is -16.
        int pow = 31 - Integer.numberOfLeadingZeros(value);
        int out = 1 << pow;
        if (isNegative) {
            out = -out;
        }
        return out;
    }

    private MathUtil() {}
}
