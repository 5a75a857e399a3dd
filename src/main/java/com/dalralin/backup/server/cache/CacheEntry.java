package com.dalralin.backup.server.cache;

/**
 * One entry of a {@code Cache}.
 */
public interface CacheEntry<T> {

    void update() throws CacheUpdateException;
}
