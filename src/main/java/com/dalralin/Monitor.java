package com.dalralin;

/**
 * Watches the server's main thread: when the virtual machine shuts down, the thread is interrupted so that it
 * leaves its wait.
 */
public class Monitor {

    private Monitor() {
    }

    public static void monitor(final Thread thread) {
        Runtime.getRuntime().addShutdownHook(new Thread(thread::interrupt, "Monitor"));
    }
}
