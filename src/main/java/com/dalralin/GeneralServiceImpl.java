package com.dalralin;

/**
 * The server's general service, registered in the service registry at start.
 */
public class GeneralServiceImpl {
}
