package com.dalralin;

import mazz.i18n.Msg;

/**
 * Constants that the whole server shares.
 */
public class GlobalConstants {

    /** The resource bundle that holds the server's message texts. */
    public static final Msg.BundleBaseName BUNDLE_BASE_NAME = new Msg.BundleBaseName("com.dalralin.messages");

    /** The host of the agent that a capped licence creates by default: the server's own machine. */
    public static final String DEFAULT_AGENT_HOST = "localhost";
}
