package com.dalralin.backup.server.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an abstract class that implements generic cache properties for inheritance.
 */
public abstract class BaseCache<T> implements Cache<T> {
    protected CacheUpdateThread updaterThread;
    protected Map<T, CacheEntry<T>> cacheMap =
            Collections.synchronizedMap(new HashMap<T, CacheEntry<T>>());


    /**
     * Retrieves a cache entry without performing an automatic update.
     *
     * @param name The name of the cache requested.
     * @return A {@code CacheEntry} for the requested name.
     */
    @Override
    public CacheEntry<T> getCacheEntry(T name) {
        CacheEntry<T> entry = null;
        try {
            entry = getCacheEntry(name, false);
        } catch (CacheUpdateException e) {
            //Should never be reached.
        }
        return entry;
    }

    /**
     * Retrieves a cache entry and optionally updates it.
     *
     * @param name         The name of the cache requested.
     * @param updateNeeded Whether or not the {@code CacheEntry#update()} method needs to be called before returning the entry.
     * @return A {@code CacheEntry} for the requested name.
     */
    @Override
    public CacheEntry<T> getCacheEntry(T name, boolean updateNeeded) throws CacheUpdateException {

        synchronized (cacheMap) {
            if (!cacheMap.containsKey(name)) {
                cacheMap.put(name, getNewCacheEntry(name));
            }
        }
        if (updateNeeded) {
            updateCacheEntry(name);
        }
        return cacheMap.get(name);
    }

    /**
     * Runs the update method for this cache entry while holding the entry's lock.
     *
     * @param name A {@code CacheEntry} for update.
     */
    protected void updateCacheEntry(T name) throws CacheUpdateException {
        synchronized (cacheMap.get(name)) {
            cacheMap.get(name).update();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        updaterThread.setShutdown(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        updaterThread = new CacheUpdateThread(this);
        updaterThread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void update();

    /**
     * Creates a new {@code CacheEntry} from the implementors specifications.
     *
     * @param name The name associated with the {@code CacheEntry}.
     * @return A {@code CacheEntry} as specified by the implementor.
     */
    protected abstract CacheEntry<T> getNewCacheEntry(T name);
}
