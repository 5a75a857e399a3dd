/*
 * A singleton lifecycle service that runs an embedded Jetty server with a single connector. start
 * reads the host and port from the properties file; readProperties returns an empty set when there
 * is no file, so the defaults apply. It then parses the port, builds and starts the server, and
 * only then stores it in the field. A non-null field is what counts as started. shutdown takes the
 * server out of the field before stopping it. setConfigFilePath must be called before start.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The server's Jetty HTTP server, configured from a properties file: {@code host} (default: the loopback address)
 * and {@code port} (default 8080). A missing file means the defaults.
 */
public class JettyWrapper implements Wrapper {
    @I18NMessage("Could not read the Jetty properties file {0}")
    public static final String msgConfigReadFailed = "jetty.config.read.failed";
    @I18NMessage("Invalid Jetty port {0}")
    public static final String msgInvalidPort = "jetty.port.invalid";
    @I18NMessage("Could not start Jetty on {0}:{1}")
    public static final String msgStartFailed = "jetty.start.failed";
    @I18NMessage("Could not stop Jetty")
    public static final String msgStopFailed = "jetty.stop.failed";
    @I18NMessage("Jetty properties file {0} not found, using the defaults")
    public static final String msgConfigMissing = "jetty.config.missing";

    public static final String HOST_PROPERTY = "host";
    public static final String PORT_PROPERTY = "port";
    public static final int DEFAULT_PORT = 8080;

    private static final Logger log = LoggerFactory.getLogger(JettyWrapper.class);
    private static final JettyWrapper instance = new JettyWrapper();

    private String configFilePath = GlobalUtil.configDir + ServerConstants.JETTY_CONFIG_FILE_NAME;
    /**
     * This holds the running server, or null before a successful start and from the moment
     * shutdown begins.
     */
    private volatile Server server;

    private JettyWrapper() {
    }

    public static JettyWrapper getInstance() {
        return instance;
    }

    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    @Override
    public void start() throws StartupException {
        Properties properties = readProperties();
        String host = properties.getProperty(HOST_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress());
        // Trimming lets " 9090 " parse as 9090.
        String portText = properties.getProperty(PORT_PROPERTY, Integer.toString(DEFAULT_PORT)).trim();
        int port;
        try {
            // Only the number format is checked here: a value such as "80a" fails with
            // msgInvalidPort, and any value that parseInt accepts goes on to the connector.
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            throw new StartupException(e, msgInvalidPort, portText);
        }
        // The server is built in a local variable so the field stays null until start succeeds.
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost(host);
        connector.setPort(port);
        s.addConnector(connector);
        try {
            s.start();
        } catch (Exception e) {
            try {
                // This stops the half-started server so that whatever it opened is released before
                // the failure is reported.
                s.stop();
            } catch (Exception ignored) {
                // the start failure is the one reported
            }
            // The message carries the port text as read and trimmed, not the parsed number.
            throw new StartupException(e, msgStartFailed, host, portText);
        }
        server = s;
    }

    private Properties readProperties() throws StartupException {
        Properties properties = new Properties();
        File file = new File(configFilePath);
        // isFile is false both for a missing path and for a directory, and either case falls back
        // to the defaults.
        if (!file.isFile()) {
            log.info(msgConfigMissing, configFilePath);
            return properties;
        }
        // try-with-resources closes the stream whether or not the load succeeds.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new StartupException(e, msgConfigReadFailed, configFilePath);
        }
        return properties;
    }

    @Override
    public void shutdown() throws ShutdownException {
        Server s = server;
        // The field is cleared before stop, so isStarted reports false even when stop throws.
        // Calling this without a started server fails on the null s.
        server = null;
        try {
            s.stop();
        } catch (Exception e) {
            throw new ShutdownException(e, msgStopFailed);
        }
    }

    @Override
    public String getName() {
        return "Jetty";
    }

    @Override
    public boolean isStarted() {
        return server != null;
    }
}
