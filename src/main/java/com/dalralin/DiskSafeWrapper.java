/*
 * A singleton lifecycle service whose start only sets a flag, since disk safes open on demand.
 * shutdown closes every open disk safe through DiskSafeFacade and then clears the flag.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.DiskSafeFacade;

/**
 * Disk safes open on demand; on shutdown this closes every disk safe still open.
 */
public class DiskSafeWrapper implements Wrapper {

    private static final DiskSafeWrapper instance = new DiskSafeWrapper();

    private volatile boolean started;

    private DiskSafeWrapper() {
    }

    public static DiskSafeWrapper getInstance() {
        return instance;
    }

    @Override
    public void start() throws StartupException {
        started = true;
    }

    @Override
    public void shutdown() throws ShutdownException {
        DiskSafeFacade.closeAllDiskSafes();
        // Because the flag is cleared after the close, isStarted stays true if closing throws.
        started = false;
    }

    @Override
    public String getName() {
        return "Disk Safe";
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
