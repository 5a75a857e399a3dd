/*
 * Runs a subclass's expiry check on a single daemon thread and counts failures in a row in a
 * LimitCounter. start creates the schedule once. Each run calls checkExpiration, then resets the
 * counter on success, or increments it and logs a warning on failure, and always ends with
 * logResult. isExceeded exposes the failure limit, while each subclass decides validity itself.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * A licence check that runs on a schedule. Failed runs are counted; a successful one resets the count.
 */
public abstract class LicenseCheck implements Runnable {

    @I18NMessage("License check failed.")
    public static final String msgCheckFailed = "license.check.failed";

    @I18NMessage("Failed license checks")
    public static final String failureCounterName = "license.check.failures";

    /** Failed checks in a row that are tolerated before the limit counts as exceeded. */
    private static final long MAX_FAILURES = 3;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final SafeInfo safeInfo;
    private final long delay;
    private final long fixedTimeout;
    private final TimeUnit timeUnit;
    private final LimitCounter failures = new LimitCounter(MAX_FAILURES, MAX_FAILURES, failureCounterName);
    private ScheduledExecutorService executor;

    public LicenseCheck(SafeInfo safeInfo, long delay, long fixedTimeout, String timeUnit) {
        this.safeInfo = safeInfo;
        this.delay = delay;
        this.fixedTimeout = fixedTimeout;
        // valueOf needs the exact name of a TimeUnit constant, such as HOURS; any other text
        // throws IllegalArgumentException while the check is being constructed.
        this.timeUnit = TimeUnit.valueOf(timeUnit);
    }

    /**
     * Starts running the check on its schedule.
     */
    public synchronized void start() {
        // The null test means repeated start calls never create a second executor or a second
        // schedule.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, getClass().getSimpleName());
                // A daemon thread, so the schedule never keeps the JVM running on its own.
                thread.setDaemon(true);
                return thread;
            });
            // With a fixed delay, each run starts fixedTimeout units after the previous run ends,
            // so scheduled runs never overlap.
            executor.scheduleWithFixedDelay(this, delay, fixedTimeout, timeUnit);
        }
    }

    /**
     * Runs the check once.
     */
    @Override
    public synchronized void run() {
        // run is synchronized, so a direct call and the scheduled thread cannot interleave their
        // updates of the counter.
        try {
            checkExpiration();
            failures.reset();
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, because a throw escaping a run would stop all later
            // scheduled runs; here such an error only counts as one more failure.
            failures.increment();
            logger.warn(e, msgCheckFailed);
        }
        logResult();
    }

    public boolean isExceeded() {
        return failures.isExceeded();
    }

    public SafeInfo getSafeInfo() {
        return safeInfo;
    }

    protected abstract void checkExpiration() throws HeaderException, ServerException, ActivationException;

    protected abstract void logResult();

    public abstract boolean isValid();
}
