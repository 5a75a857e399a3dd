/*
 * Carries a message key and its format arguments up to LocalizedException, with or without a
 * cause; the three constructors differ only in argument order and in whether arguments follow.
 */
package com.dalralin.util.safe;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a licence key or activation step fails.
 */
public class ActivationException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public static int counter = 0;

    public static int count = 0;

    public ActivationException(String key, Object... args) {
        super(key, args);
    }

    public ActivationException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }

    /**
     * Takes the cause after the key and passes no format arguments.
     */
    public ActivationException(String key, Throwable cause) {
        super(cause, key);
    }
}
