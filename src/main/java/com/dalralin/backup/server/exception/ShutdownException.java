package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a server service cannot be shut down.
 */
public class ShutdownException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ShutdownException(String key, Object... args) {
        super(key, args);
    }

    public ShutdownException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }
}
