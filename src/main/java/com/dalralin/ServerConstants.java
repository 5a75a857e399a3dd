/*
 * Holds shared server settings as interface constants: the Derby data home and connection values,
 * the Hibernate configuration resource path, configuration and license key file names, logging
 * defaults, the licensing switch, the protocol version and the Jetty hot-deploy switch.
 */
package com.dalralin;

/**
 * Constants for the server.
 */
public interface ServerConstants {
    // Derby
    String DERBY_HOME = "./data";
    String DERBY_DB_NAME = "";
    String DERBY_DATA_PATH = "";
    String DERBY_CONN_URL = "";

    // Hibernate.
    String HIBERNATE_CONFIG_FILE_PATH = "com/dalralin/backup/server/om/hibernate.cfg.xml";

    // Configuration File Names.
    String ADMIN_RESET_FILE_NAME = "adminreset.properties";
    String JETTY_CONFIG_FILE_NAME = "jetty.properties";
    String LOG4J_CONFIG_FILE_NAME = "log4j.properties";
    String SERVER_PROPERTIES_FILE_NAME = "server.properties";

    // Default Logging properties.
    String DEFAULT_LOG_DIRECTORY = "log";
    String DEFAULT_LOG_FILE_NAME = "server.log";
    String DEFAULT_LOG_FILE_MAX_SIZE = "";
    /**
     * The logging defaults are kept as strings, in the same form as values read from a properties
     * file.
     */
    String DEFAULT_LOG_FILE_MAX_INDEX = "50";

    // Licensing.
    public Boolean LICENSING_ENABLED = true;
    // License key files.
    String LICENSE_KEY_FILE = "trial.key";
    String LICENSE_KEY_CRYPT_FILE = "license.key";
    // The protocol version.
    Integer PROTOCOL_VERSION = 0x00010020;
    
    /**
     * Fields in an interface are implicitly public static final, so these Boolean switches change
     * only when the class is rebuilt.
     */
    Boolean JETTY_HOT_DEPLOY_ENABLED = false;
}
