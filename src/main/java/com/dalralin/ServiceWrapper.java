package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.util.safe.ClockSource;
import com.dalralin.util.safe.ServerLicense;

import mazz.i18n.annotation.I18NMessage;

/**
 * Configures the server licence from the configuration folder and starts the licence clock.
 */
public class ServiceWrapper implements Wrapper {
    @I18NMessage("No configuration folder is set for the licence")
    public static final String msgNoConfigDir = "service.configdir.missing";

    private static final ServiceWrapper instance = new ServiceWrapper();

    private String configDir = GlobalUtil.configDir;
    private volatile boolean started;

    private ServiceWrapper() {
    }

    public static ServiceWrapper getInstance() {
        return instance;
    }

    public void setConfigDir(String configDir) {
        this.configDir = configDir;
    }

    @Override
    public void start() throws StartupException {
        if (ServerLicense.getInstance(configDir) == null) {
            throw new StartupException(msgNoConfigDir);
        }
        ClockSource.getInstance().start();
        started = true;
    }

    /**
     * The licence clock checks on daemon threads for the life of the process; nothing is left to stop.
     */
    @Override
    public void shutdown() throws ShutdownException {
        started = false;
    }

    @Override
    public String getName() {
        return "Services";
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
