/*
 * Stand-in for the i18nlog library's Msg (that library is not served by a registry).
 * Looks the key up in the default bundle when one is set and holds it, else uses the key,
 * and formats the text with java.text.MessageFormat.
 */
package mazz.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {
    private static volatile BundleBaseName bundleBaseNameDefault;

    private final String text;

    private Msg(String text) {
        this.text = text;
    }

    public static void setBundleBaseNameDefault(BundleBaseName baseName) {
        bundleBaseNameDefault = baseName;
    }

    public static Msg createMsg(String key, Object... args) {
        String pattern = key;
        BundleBaseName baseName = bundleBaseNameDefault;
        if (baseName != null && key != null) {
            try {
                pattern = ResourceBundle.getBundle(baseName.getBundleBaseName()).getString(key);
            } catch (MissingResourceException e) {
                pattern = key;
            }
        }
        if (pattern == null) {
            return new Msg(null);
        }
        if (args == null || args.length == 0) {
            return new Msg(pattern);
        }
        return new Msg(MessageFormat.format(pattern, args));
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * The base name of a resource bundle that holds message texts.
     */
    public static class BundleBaseName {
        private final String bundleBaseName;

        public BundleBaseName(String bundleBaseName) {
            this.bundleBaseName = bundleBaseName;
        }

        public String getBundleBaseName() {
            return bundleBaseName;
        }
    }
}
