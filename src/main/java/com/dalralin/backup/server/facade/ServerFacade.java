package com.dalralin.backup.server.facade;

/**
 * Access to the settings of the server.
 */
public class ServerFacade {
    private static final ServerProperties serverProperties = new ServerProperties();

    private ServerFacade() {
    }

    public static ServerProperties getServerProperties() {
        return serverProperties;
    }
}
