/*
 * Boots and stops the embedded Derby engine as a singleton lifecycle service. start creates the
 * data folder, sets the derby.system.home system property, loads the embedded driver and then
 * marks the service started. The property has to be set before the driver boots the engine,
 * because Derby reads it at boot. shutdown asks the engine to stop through the shutdown URL and
 * clears the flag. setDataPath only takes effect if it is called before start.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Boots the embedded Derby engine with the data path as its system home, and shuts it down.
 */
public class DerbyWrapper implements Wrapper {
    @I18NMessage("Could not load the embedded Derby driver")
    public static final String msgDriverLoadFailed = "derby.driver.load.failed";
    @I18NMessage("Could not shut down the Derby engine")
    public static final String msgShutdownFailed = "derby.shutdown.failed";
    @I18NMessage("Derby data path: {0}")
    public static final String msgDataPath = "derby.data.path";

    private static final String EMBEDDED_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String SYSTEM_HOME_PROPERTY = "derby.system.home";
    private static final String SHUTDOWN_URL = "jdbc:derby:;shutdown=true";
    /** SQL state Derby reports for a successful engine shutdown. */
    private static final String SHUTDOWN_STATE = "XJ015";

    private static final Logger log = LoggerFactory.getLogger(DerbyWrapper.class);
    private static final DerbyWrapper instance = new DerbyWrapper();

    /**
     * This is only read in start, so a change through setDataPath after start has no effect until
     * the next start.
     */
    private String dataPath = ServerConstants.DERBY_HOME;
    /**
     * It is volatile so that isStarted, called from another thread, sees the latest start or
     * shutdown.
     */
    private volatile boolean started;

    private DerbyWrapper() {
    }

    public static DerbyWrapper getInstance() {
        return instance;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    @Override
    public void start() throws StartupException {
        File home = new File(dataPath);
        // Creates the folder and any missing parents; a folder that already exists is left as it
        // is.
        home.mkdirs();
        // This is set before the driver loads so that the engine boots with this home.
        System.setProperty(SYSTEM_HOME_PROPERTY, home.getPath());
        log.info(msgDataPath, home.getAbsolutePath());
        try {
            // A new instance boots the engine again after an earlier shutdown
            Class.forName(EMBEDDED_DRIVER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new StartupException(e, msgDriverLoadFailed);
        }
        started = true;
    }

    @Override
    public void shutdown() throws ShutdownException {
        try {
            // When the stop succeeds, Derby throws an SQLException with state XJ015 instead of
            // returning a connection, so the catch below is the normal path.
            DriverManager.getConnection(SHUTDOWN_URL);
        } catch (SQLException e) {
            if (!SHUTDOWN_STATE.equals(e.getSQLState())) {
                // Any other SQL state leaves started set to true.
                throw new ShutdownException(e, msgShutdownFailed);
            }
        }
        started = false;
    }

    @Override
    public String getName() {
        return "Derby";
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
