package com.dalralin.backup.server.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.nat.NativeDisk;

import org.junit.Test;

public class NativeDiskCacheTest {

    @Test
    public void buildFolderEntryNamesItsDevice() throws Exception {
        NativeDiskCacheEntry entry = NativeDiskCache.getInstance().getCacheEntry("target");

        assertTrue(entry.getLoaded());
        assertNull(entry.getLoadException());
        NativeDisk disk = entry.getNativeDisk();
        assertFalse(disk.getDevice().isEmpty());
        assertTrue(disk.getFreeBytes() <= disk.getCapacityBytes());
        assertSame(entry, NativeDiskCache.getInstance().getCacheEntry("target/../target"));
    }

    @Test
    public void missingPathSetsLoadException() throws Exception {
        NativeDiskCacheEntry entry = NativeDiskCache.getInstance().getCacheEntry("target/no-such-folder");

        assertTrue(entry.getLoaded());
        assertNotNull(entry.getLoadException());
    }
}
