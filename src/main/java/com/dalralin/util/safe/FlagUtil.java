/*
 * Reports whether flags contain every bit of a given mask.
 */
package com.dalralin.util.safe;

/**
 * Bit flag tests.
 */
public class FlagUtil {

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
