package com.dalralin.backup.server.cache;

import com.dalralin.nat.NativeDisk;

import java.io.File;
import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

/**
 * The native disk of one canonical path, as last read.
 */
public class NativeDiskCacheEntry implements CacheEntry<File> {
    @I18NMessage("Could not read the native disk of {0}")
    public static final String msgReadFailed = "nativedisk.read.failed";

    private final File path;
    private volatile boolean loaded;
    private volatile CacheUpdateException loadException;
    private volatile NativeDisk nativeDisk;

    public NativeDiskCacheEntry(File path) {
        this.path = path;
    }

    /**
     * Reads the native disk again; a failure is kept as the load exception.
     */
    @Override
    public void update() {
        try {
            nativeDisk = new NativeDisk(path.getPath());
            loadException = null;
        } catch (IOException e) {
            loadException = new CacheUpdateException(e, msgReadFailed, path.getPath());
        }
        loaded = true;
    }

    /**
     * @return whether a read has been attempted
     */
    public boolean getLoaded() {
        return loaded;
    }

    /**
     * @return the failure of the last read, or null when it succeeded
     */
    public CacheUpdateException getLoadException() {
        return loadException;
    }

    public NativeDisk getNativeDisk() {
        return nativeDisk;
    }
}
