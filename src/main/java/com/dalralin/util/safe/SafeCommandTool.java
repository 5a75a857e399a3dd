/*
 * Each check compares a licence kind with one entry of HeaderSource.KNOWN_KINDS, indices 0 to 3 in
 * turn, so a kind equal to none of them makes all four return false.
 */
package com.dalralin.util.safe;

/**
 * Tells the product codes of a licence kind apart.
 */
public class SafeCommandTool {

    public static boolean isProductCodeA(long kind) {
        return kind == HeaderSource.KNOWN_KINDS[0];
    }

    public static boolean isProductCodeB(long kind) {
        return kind == HeaderSource.KNOWN_KINDS[1];
    }

    public static boolean isProductCodeC(long kind) {
        return kind == HeaderSource.KNOWN_KINDS[2];
    }

    public static boolean isProductCodeD(long kind) {
        return kind == HeaderSource.KNOWN_KINDS[3];
    }
}
