/*
 * Reports a failed server service through a localized message key and arguments; the second
 * constructor takes the key first and passes no arguments.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a server service fails.
 */
public class ServerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ServerException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }

    public ServerException(String key, Throwable cause) {
        super(cause, key);
    }
}
