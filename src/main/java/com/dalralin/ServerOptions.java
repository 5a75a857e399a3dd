package com.dalralin;

import java.io.PrintWriter;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Checks a parsed command line against the options it requires and the count of arguments it takes.
 */
public class ServerOptions {
    @I18NMessage("Missing required option: {0}")
    public static final String msgMissingOption = "options.required.missing";
    @I18NMessage("Expected {0} argument(s) but got {1}")
    public static final String msgArgumentCount = "options.arguments.count";

    private ServerOptions() {
    }

    /**
     * @param cmd       the parsed command line
     * @param options   the options that were parsed
     * @param required  the names of the options that must be given
     * @param extraArgs the names of the arguments that must follow the options
     * @param usage     the usage text
     * @throws ParseException when an option is missing or the argument count is wrong; the usage is printed first
     */
    public static void processOptions(CommandLine cmd, Options options, String[] required, String[] extraArgs,
            String usage) throws ParseException {
        for (String name : required) {
            if (!cmd.hasOption(name)) {
                printUsage(options, usage);
                throw new MissingOptionException(Msg.createMsg(msgMissingOption, name).toString());
            }
        }
        int count = cmd.getArgs().length;
        if (count != extraArgs.length) {
            printUsage(options, usage);
            throw new ParseException(Msg.createMsg(msgArgumentCount, extraArgs.length, count).toString());
        }
    }

    private static void printUsage(Options options, String usage) {
        PrintWriter out = new PrintWriter(System.err);
        out.println(usage);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printOptions(out, formatter.getWidth(), options, formatter.getLeftPadding(),
                formatter.getDescPadding());
        out.flush();
    }
}
