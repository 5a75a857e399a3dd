package com.dalralin.backup.server.cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The native disks of paths, one entry per canonical path, which the update thread reads again.
 */
public class NativeDiskCache extends BaseCache<File> {
    @I18NMessage("Could not determine the canonical path of {0}")
    public static final String msgCanonicalPathFailed = "nativedisk.canonical.failed";
    @I18NMessage("Could not update the native disk of {0}")
    public static final String msgUpdateFailed = "nativedisk.update.failed";

    private static final Logger log = LoggerFactory.getLogger(NativeDiskCache.class);
    private static final NativeDiskCache instance = new NativeDiskCache();

    private NativeDiskCache() {
    }

    public static NativeDiskCache getInstance() {
        return instance;
    }

    /**
     * Reads the native disk of the path's canonical form and returns its entry.
     *
     * @throws CacheUpdateException when the canonical path cannot be determined
     */
    public NativeDiskCacheEntry getCacheEntry(String path) throws CacheUpdateException {
        File canonical;
        try {
            canonical = new File(path).getCanonicalFile();
        } catch (IOException e) {
            throw new CacheUpdateException(e, msgCanonicalPathFailed, path);
        }
        return (NativeDiskCacheEntry) getCacheEntry(canonical, true);
    }

    @Override
    public void update() {
        List<File> paths;
        synchronized (cacheMap) {
            paths = new ArrayList<File>(cacheMap.keySet());
        }
        for (File path : paths) {
            try {
                updateCacheEntry(path);
            } catch (CacheUpdateException e) {
                log.warn(e, msgUpdateFailed, path);
            }
        }
    }

    @Override
    protected CacheEntry<File> getNewCacheEntry(File path) {
        return new NativeDiskCacheEntry(path);
    }
}
