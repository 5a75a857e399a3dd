/*
 * Stand-in for the i18nlog library's LoggerFactory (that library is not served by a registry).
 * Hands out Loggers that write through log4j.
 */
package mazz.i18n;

public class LoggerFactory {
    /** The logging systems a Logger may write to; log4j is the one this stand-in has. */
    public enum LoggerType {
        LOG4J
    }

    private static volatile LoggerType loggerType = LoggerType.LOG4J;

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public static void resetLoggerType(LoggerType type) {
        loggerType = type;
    }
}
