package com.dalralin.backup.server.om;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when entities cannot be written to the database.
 */
public class PersistenceException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }
}
