package com.dalralin.backup.server.cache;

/**
 * A cache of entries, each kept up to date by its update thread.
 */
public interface Cache<T> {

    CacheEntry<T> getCacheEntry(T name);

    CacheEntry<T> getCacheEntry(T name, boolean updateNeeded) throws CacheUpdateException;

    void start();

    void shutdown();

    void update();
}
