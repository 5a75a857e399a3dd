/*
 * Tests BaseCache through a minimal subclass whose entries count their update calls. getCacheEntry
 * with true creates an entry and updates it once. After start, the updater thread keeps calling
 * update on the schedule, and after shutdown the calls must stop.
 */
package com.dalralin.backup.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BaseCacheTest {

    static class CountingEntry implements CacheEntry<String> {
        final AtomicInteger updates = new AtomicInteger();

        @Override
        public void update() {
            updates.incrementAndGet();
        }
    }

    static class CountingCache extends BaseCache<String> {
        @Override
        public void update() {
            // The keys are copied to an array, so updates run over a snapshot of cacheMap; a
            // CacheUpdateException is rethrown unchecked so that it fails the test.
            for (String name : cacheMap.keySet().toArray(new String[0])) {
                try {
                    updateCacheEntry(name);
                } catch (CacheUpdateException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        protected CacheEntry<String> getNewCacheEntry(String name) {
            return new CountingEntry();
        }
    }

    @Test
    public void startedCacheUpdatesOnScheduleUntilShutdown() throws Exception {
        CountingCache cache = new CountingCache();
        // Passing true updates the new entry at once, hence a count of 1 before start.
        CountingEntry entry = (CountingEntry) cache.getCacheEntry("a", true);
        assertEquals(1, entry.updates.get());
        assertEquals(entry, cache.getCacheEntry("a"));

        cache.start();
        // Cutting the sleep to 20 ms after start lets three updates arrive well inside the 10 s
        // deadline.
        cache.updaterThread.setSleepTimeInMillis(20);
        long deadline = System.currentTimeMillis() + 10000;
        while (entry.updates.get() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(entry.updates.get() >= 3);

        // After shutdown and a join of up to 1 s, the count must stay the same over a further 100
        // ms, which shows the updater has stopped.
        cache.shutdown();
        cache.updaterThread.join(1000);
        int after = entry.updates.get();
        Thread.sleep(100);
        assertEquals(after, entry.updates.get());
    }
}
