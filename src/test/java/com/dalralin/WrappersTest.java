/*
 * Exercises the start, isStarted and shutdown cycle of the wrappers obtained through getInstance:
 * the task scheduler, Jetty, the service wrapper and the storage caches. Each test starts a
 * wrapper, checks that it does its work, shuts it down and checks that the work has stopped. A
 * final test runs Main in a child JVM with no arguments and expects it to end at argument parsing.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.safe.ServerLicense;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrappersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void schedulerRunsTasksUntilShutdown() throws Exception {
        TaskSchedulerWrapper wrapper = TaskSchedulerWrapper.getInstance();
        wrapper.start();
        assertTrue(wrapper.isStarted());
        // The executor is fetched before shutdown so that the same object can be checked for
        // termination afterwards.
        ScheduledExecutorService scheduler = wrapper.getScheduler();
        // get blocks until the 10 ms delayed callable has run, which proves the scheduler executes
        // tasks.
        assertEquals("ran", scheduler.schedule(() -> "ran", 10, TimeUnit.MILLISECONDS).get());

        wrapper.shutdown();
        assertFalse(wrapper.isStarted());
        // The test expects the executor to be fully terminated as soon as shutdown returns, not
        // merely asked to stop.
        assertTrue(scheduler.isTerminated());
    }

    @Test
    public void jettyAnswersOnConfiguredPortWhileStarted() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding port 0 lets the system pick a free loopback port; the socket is closed at once
        // so that Jetty can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
            port = socket.getLocalPort();
        }
        File config = tmp.newFile("jetty.properties");
        // The properties file holds only the port line, so the port Jetty listens on must come
        // from this file.
        Files.write(config.toPath(), ("port=" + port + "\n").getBytes("US-ASCII"));
        JettyWrapper wrapper = JettyWrapper.getInstance();
        wrapper.setConfigFilePath(config.getPath());
        URL url = new URL("http", loopback.getHostAddress(), port, "/");

        wrapper.start();
        try {
            assertTrue(wrapper.isStarted());
            // Any HTTP status proves Jetty is listening on the port; with nothing served at the
            // root path the test expects 404.
            assertEquals(404, ((HttpURLConnection) url.openConnection()).getResponseCode());
        } finally {
            // Shutting down in finally frees the port even when an assertion above fails.
            wrapper.shutdown();
        }
        assertFalse(wrapper.isStarted());
        // After shutdown, connecting must throw an IOException; an HTTP response of any kind would
        // mean the connector is still open.
        try {
            ((HttpURLConnection) url.openConnection()).getResponseCode();
            fail("Jetty still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void serviceWrapperConfiguresLicence() throws Exception {
        ServiceWrapper wrapper = ServiceWrapper.getInstance();
        // The temporary folder starts empty, so starting the wrapper must yield a configured
        // licence without any licence file already present.
        wrapper.setConfigDir(tmp.getRoot().getPath() + File.separator);
        wrapper.start();
        assertTrue(wrapper.isStarted());
        assertNotNull(ServerLicense.getConfiguredInstance());
        wrapper.shutdown();
        assertFalse(wrapper.isStarted());
    }

    @Test
    public void storageCacheUpdateThreadsRunUntilShutdown() throws Exception {
        StorageCacheWrapper wrapper = StorageCacheWrapper.getInstance();
        wrapper.start();
        assertTrue(wrapper.isStarted());
        // Start must create exactly two live threads whose names begin with the disk cache and
        // volume cache prefixes.
        assertEquals(2, updateThreads().length);

        wrapper.shutdown();
        assertFalse(wrapper.isStarted());
        // Each update thread found after shutdown is given up to 7000 ms to end before it must be
        // dead.
        for (Thread thread : updateThreads()) {
            thread.join(7000);
            assertFalse(thread.isAlive());
        }
    }

    private static Thread[] updateThreads() {
        // Scans all threads in the JVM and keeps the live ones whose names start with either
        // prefix, trailing space included.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t.getName().startsWith("NativeDiskCache ")
                        || t.getName().startsWith("VolumeCache ")))
                .toArray(Thread[]::new);
    }

    @Test
    public void startedProgramStopsAtArgumentParsing() throws Exception {
        // Runs Main in a fresh JVM with the test's java and classpath and no arguments, merging
        // stderr into stdout so that one stream holds all the output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName()).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor stops the child from blocking on a full
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Exit status 1 with no text "Exception" in the output means the program stopped at
        // argument parsing rather than by throwing; the output serves as the failure message.
        assertEquals(output, 1, process.exitValue());
        assertFalse(output, output.contains("Exception"));
    }
}
