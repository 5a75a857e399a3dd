/*
 * Signals that a server service failed to start, handing a message key, its arguments and, in the
 * second form, a cause to LocalizedException.
 */
package com.dalralin.backup.server.exception;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a server service cannot be started.
 */
public class StartupException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public StartupException(String key, Object... args) {
        super(key, args);
    }

    public StartupException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }
}
