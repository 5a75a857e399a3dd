/*
 * Holds a licence feature's type code and value. The value reads as a boolean by being non-zero,
 * and booleanValue also treats a missing feature as false.
 */
package com.dalralin.util;

/**
 * One feature of a licence: its type code and its value.
 */
public class CDP3Feature {

    private final long feature;
    private final long value;

    public CDP3Feature(long feature, long value) {
        this.feature = feature;
        this.value = value;
    }

    public long getFeature() {
        return feature;
    }

    public long getValue() {
        return value;
    }

    public boolean getValueAsBoolean() {
        return value != 0;
    }

    /**
     * A null feature gives false, as does a value of 0.
     */
    public static boolean booleanValue(CDP3Feature feature) {
        return feature != null && feature.getValueAsBoolean();
    }

    @Override
    public String toString() {
        // The code is printed in hex and the value in decimal; feature 255 with value 1 gives
        // "ff=1".
        return Long.toHexString(feature) + "=" + value;
    }
}
