/*
 * Calls a cache's update method over and over on its own thread, aiming for one pass every
 * sleepTimeInMillis (5000 ms by default), timed from the start of each pass. Stopping is
 * cooperative: setShutdown(true) or shutdown() sets the volatile flag, and the loop ends before
 * the next pass. An interrupt during the sleep ends the loop at once.
 */
package com.dalralin.backup.server.cache;

import java.util.Calendar;

/**
 * <p>Automates the process of updating a Cache.</p>
 *
 */
public class CacheUpdateThread extends Thread {

    private Cache<?> cache;
    private volatile boolean shutdown;
    private volatile long sleepTimeInMillis;

    /**
     * Prevents instantiation of an empty {@code CacheUpdateThread}.
     */
    private CacheUpdateThread() {
        shutdown = false;
        sleepTimeInMillis = 5000;
    }

    /**
     * Constructor for the {@code CacheUpdateThread}.
     *
     * @param cache The cache associated with this thread.
     */
    public CacheUpdateThread(Cache<?> cache) {
        this();
        this.cache = cache;
        // The thread is named after the cache's runtime class, so each cache's updater can be told
        // apart in thread dumps.
        this.setName(cache.getClass().getSimpleName() + " update thread");
    }

    public void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    public void shutdown() {
        shutdown = true;
    }

    public long getSleepTimeInMillis() {
        return sleepTimeInMillis;
    }

    public void setSleepTimeInMillis(long sleepTimeInMillis) {
        this.sleepTimeInMillis = sleepTimeInMillis;
    }

    @Override
    public void run() {
        while (!shutdown) {
            try {
                long startTime = Calendar.getInstance().getTimeInMillis();
                cache.update();
                // The update's own duration is taken off the period. With 5000 ms and a 1200 ms
                // update, it sleeps 3800 ms. An update longer than the period gives a negative
                // value, so the next pass starts at once.
                long calculatedSleepTime = sleepTimeInMillis - (Calendar.getInstance().getTimeInMillis() - startTime);
                if (calculatedSleepTime > 0)
                    Thread.sleep(calculatedSleepTime);
            } catch (InterruptedException e) {
                break;

            }
        }
    }

}
