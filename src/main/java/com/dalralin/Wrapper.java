package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * A service of the server that is started in order and shut down in reverse order.
 */
public interface Wrapper {

    void start() throws StartupException;

    void shutdown() throws ShutdownException;

    String getName();

    boolean isStarted();
}
