/*
 * Combines two long values with bitwise OR; for example, 5 and 3 give 7.
 */
package com.samsung.android.mediacontroller.bitmath;

public class BitOps {
    public static long bitwiseOr(long a, long b) {
        return a | b;
    }
}
