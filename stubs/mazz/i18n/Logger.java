/*
 * Stand-in for the i18nlog library's Logger (that library is not served by a registry).
 * Builds each message with Msg and logs it through log4j.
 */
package mazz.i18n;

import org.apache.log4j.Level;

public class Logger {
    private static volatile boolean dumpLogKeys = false;
    private static volatile boolean dumpStackTraces = true;

    private final org.apache.log4j.Logger log;

    Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    public static void setDumpLogKeys(boolean dump) {
        dumpLogKeys = dump;
    }

    public static void setDumpStackTraces(boolean dump) {
        dumpStackTraces = dump;
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void debug(String key, Object... args) {
        write(Level.DEBUG, null, key, args);
    }

    public void info(String key, Object... args) {
        write(Level.INFO, null, key, args);
    }

    public void warn(String key, Object... args) {
        write(Level.WARN, null, key, args);
    }

    public void warn(Throwable t, String key, Object... args) {
        write(Level.WARN, t, key, args);
    }

    public void error(String key, Object... args) {
        write(Level.ERROR, null, key, args);
    }

    public void error(Throwable t, String key, Object... args) {
        write(Level.ERROR, t, key, args);
    }

    private void write(Level level, Throwable t, String key, Object... args) {
        if (!log.isEnabledFor(level)) {
            return;
        }
        String text = Msg.createMsg(key, args).toString();
        if (dumpLogKeys) {
            text = "{" + key + "}" + text;
        }
        log.log(level, text, dumpStackTraces ? t : null);
    }
}
