package com.dalralin.util.safe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the services that the server registers at start.
 */
public class ServiceRegistry {

    private static final List<Object> services = new CopyOnWriteArrayList<Object>();

    public static void register(Object service) {
        services.add(service);
    }
}
