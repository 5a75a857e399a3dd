package com.dalralin.util;

/**
 * Thrown when a utility operation gets arguments it cannot work with.
 */
public class UtilException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public UtilException(String key, Object... args) {
        super(key, args);
    }
}
