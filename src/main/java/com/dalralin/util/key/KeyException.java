package com.dalralin.util.key;

import com.dalralin.util.LocalizedException;

/**
 * Thrown by the licence server when a key request fails.
 */
public class KeyException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public KeyException(String key, Object... args) {
        super(key, args);
    }
}
