/*
 * Wraps a java.util.UUID so it can be built from its text form or from two 64-bit halves, and
 * prints back in the standard text form.
 */
package com.dalralin.backup.server.om.uuid;

import java.io.Serializable;

/**
 * A universally unique identifier, kept as a {@code java.util.UUID}.
 */
public class UUID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final java.util.UUID uuid;

    /**
     * java.util.UUID.fromString throws IllegalArgumentException when the text is not a well-formed
     * UUID.
     */
    public UUID(String value) {
        uuid = java.util.UUID.fromString(value);
    }

    /**
     * high becomes the most significant 64 bits and low the least significant 64 bits.
     */
    public UUID(long high, long low) {
        uuid = new java.util.UUID(high, low);
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
