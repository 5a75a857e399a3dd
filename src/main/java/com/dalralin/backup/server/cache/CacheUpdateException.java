package com.dalralin.backup.server.cache;

import com.dalralin.util.LocalizedException;

/**
 * Thrown when a cache entry cannot be updated.
 */
public class CacheUpdateException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public CacheUpdateException(Throwable cause, String key, Object... args) {
        super(cause, key, args);
    }
}
