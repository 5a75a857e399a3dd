/*
 * Checks NativeDiskCache entries against java.nio FileStore figures for the build output folder.
 * It also checks that two spellings of one path share a single entry, and that a missing path is
 * recorded as a load exception on the entry.
 */
package com.dalralin.backup.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalralin.nat.NativeDisk;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class NativeDiskCacheTest {

    @Test
    public void buildFolderEntryReportsItsFileStore() throws Exception {
        NativeDiskCacheEntry entry = NativeDiskCache.getInstance().getCacheEntry("target/classes");
        FileStore store = Files.getFileStore(Paths.get("target/classes"));

        assertNull(entry.getLoadException());
        NativeDisk disk = entry.getNativeDisk();
        // Capacity must match the file store's total space exactly, while free space is compared
        // within a 64 MiB tolerance.
        assertEquals(Long.valueOf(store.getTotalSpace()), disk.getCapacityBytes());
        // The disk is shared, so its free bytes may move a little between the two reads
        assertEquals(store.getUsableSpace(), disk.getFreeBytes().longValue(), 64 * 1024 * 1024);
        // A path that resolves to the same folder must return the very same entry, so the cache
        // does not key on the raw string.
        assertSame(entry, NativeDiskCache.getInstance().getCacheEntry("target/../target/classes"));
    }

    @Test
    public void missingPathSetsLoadException() throws Exception {
        NativeDiskCacheEntry entry = NativeDiskCache.getInstance().getCacheEntry("target/no-such-folder");

        // A missing path still leaves the entry marked loaded, with the failure kept rather than
        // thrown.
        assertTrue(entry.getLoaded());
        assertNotNull(entry.getLoadException());
    }
}
