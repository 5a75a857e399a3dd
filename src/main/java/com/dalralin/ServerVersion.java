package com.dalralin;

/**
 * <p>
 * Version information for the server.
 * </p>
 */
public interface ServerVersion {
    // The Major Version of the Server.
    public Integer SERVER_VERSION_MAJOR = 3;
    // The Minor Version of the Server.
    public Integer SERVER_VERSION_MINOR = 6;
    // The Maintenance Version of the Server.
    public Integer SERVER_VERSION_MAINT = 0;
    // The Build Version of the Server.
    public Integer SERVER_VERSION_BUILD = 9827;
    // The server version.
    public String SERVER_VERSION_STR = "";
    // The server long version.
    public String SERVER_LONG_VERSION_STR = "";
    // The server build date.
    public String SERVER_BUILD_DATE = "";
    // The server copyright statement;
    public String SERVER_VENDOR_COPYRIGHT = "";
    // The server vendor's website.
    public String SERVER_VENDOR_WEBSITE = "";
    // The help website.
    public String SERVER_HELP_WEBSITE = "";
}
