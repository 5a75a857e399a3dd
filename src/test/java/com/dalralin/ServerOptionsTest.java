/*
 * Tests ServerOptions.processOptions with a parser that knows one flag, -s or --server, with s
 * passed as the required option and dir as the single expected positional argument. Each test
 * sends System.err to an in-memory buffer before it runs and restores the real stream afterwards.
 * This lets the usage text the method prints be checked.
 */
package com.dalralin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerOptionsTest {
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldErr;
    private final Options options = new Options().addOption(new Option("s", "server", false, "run the server"));

    @Before
    public void captureErr() {
        oldErr = System.err;
        // Autoflush is on so printed text reaches the buffer before the assertions read it.
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreErr() {
        // Restoring the saved stream keeps later tests and the runner's own output out of this
        // buffer.
        System.setErr(oldErr);
    }

    private void process(String... args) throws ParseException {
        // PosixParser only splits the arguments; the required-option and argument-count checks
        // happen in processOptions.
        CommandLine cmd = new PosixParser().parse(options, args);
        ServerOptions.processOptions(cmd, options, new String[] {"s"}, new String[] {"dir"}, "usage-text");
    }

    @Test
    public void missingRequiredOptionPrintsUsageAndThrows() {
        try {
            // dir is given but -s is not, so the required check must fail, and the printed text
            // must name the long form --server.
            process("dir");
            fail();
        } catch (MissingOptionException expected) {
            assertTrue(err.toString().contains("usage-text"));
            assertTrue(err.toString().contains("--server"));
        } catch (ParseException e) {
            fail(e.toString());
        }
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndThrows() {
        try {
            // Two positionals against one expected name must print the usage and throw.
            process("-s", "dir", "extra");
            fail();
        } catch (ParseException expected) {
            assertTrue(err.toString().contains("usage-text"));
        }
    }

    @Test
    public void completeCommandLinePasses() throws Exception {
        process("-s", "dir");
        // A complete command line prints nothing at all to System.err.
        assertTrue(err.toString().isEmpty());
    }
}
