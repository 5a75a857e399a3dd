/*
 * A singleton lifecycle service that owns the ScheduledExecutorService that other code gets from
 * getScheduler. A non-null executor is what counts as started. start creates a new pool. shutdown
 * removes it from the field, interrupts running work and waits for up to SHUTDOWN_WAIT_SECONDS.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mazz.i18n.annotation.I18NMessage;

/**
 * The scheduled executor that runs the server's tasks.
 */
public class TaskSchedulerWrapper implements Wrapper {
    @I18NMessage("Interrupted while waiting for the scheduled tasks to end")
    public static final String msgShutdownInterrupted = "scheduler.shutdown.interrupted";

    private static final long SHUTDOWN_WAIT_SECONDS = 30;
    private static final TaskSchedulerWrapper instance = new TaskSchedulerWrapper();

    private volatile ScheduledExecutorService scheduler;

    private TaskSchedulerWrapper() {
    }

    public static TaskSchedulerWrapper getInstance() {
        return instance;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    @Override
    public void start() throws StartupException {
        // There is one core thread per available processor, so a machine with 8 processors gets a
        // pool of 8. Each start creates a new pool.
        scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Stops taking tasks, interrupts the running ones and waits for them to end.
     */
    @Override
    public void shutdown() throws ShutdownException {
        ScheduledExecutorService s = scheduler;
        // The field is cleared first, so getScheduler returns null to callers while shutdown is in
        // progress.
        scheduler = null;
        s.shutdownNow();
        try {
            // The boolean result is ignored: after 30 seconds shutdown returns even if some tasks
            // are still running.
            s.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // This restores the interrupt status so that the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ShutdownException(e, msgShutdownInterrupted);
        }
    }

    @Override
    public String getName() {
        return "Task Scheduler";
    }

    @Override
    public boolean isStarted() {
        return scheduler != null;
    }
}
