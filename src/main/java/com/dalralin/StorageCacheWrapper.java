/*
 * A singleton lifecycle service that starts the native-disk cache and then the volume cache. It
 * shuts them down in reverse order and tracks a started flag between the two.
 */
package com.dalralin;

import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.VolumeCache;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * Starts and stops the update threads of the storage caches: native disks and volumes.
 */
public class StorageCacheWrapper implements Wrapper {

    private static final StorageCacheWrapper instance = new StorageCacheWrapper();

    private volatile boolean started;

    private StorageCacheWrapper() {
    }

    public static StorageCacheWrapper getInstance() {
        return instance;
    }

    @Override
    public void start() throws StartupException {
        NativeDiskCache.getInstance().start();
        VolumeCache.getInstance().start();
        // The flag is set only after both caches have started without throwing.
        started = true;
    }

    @Override
    public void shutdown() throws ShutdownException {
        // This is the reverse of the start order: volumes stop first, then native disks.
        VolumeCache.getInstance().shutdown();
        NativeDiskCache.getInstance().shutdown();
        started = false;
    }

    @Override
    public String getName() {
        return "Storage Cache";
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
