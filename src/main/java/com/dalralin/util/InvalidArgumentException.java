package com.dalralin.util;

/**
 * Thrown when an argument has a value that is not supported.
 */
public class InvalidArgumentException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String key, Object... args) {
        super(key, args);
    }
}
