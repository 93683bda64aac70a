/*
 * Supplies localized UI strings from one resource bundle kept in a static field. The bundle is
 * loaded when the class initialises and replaced by reload or setLocale. get does not throw for a
 * missing key: it logs a warning and returns the key wrapped in exclamation marks. format passes
 * get's result to MessageFormat.
 */
package net.bravavia.draw.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Messages {

    private static final String BUNDLE_NAME = "net.bravavia.draw.resources.messages";
    private static final Logger logger = Logger.getLogger(
            Messages.class.getName());
    /**
     * ResourceBundle.getBundle throws MissingResourceException if no bundle of this base name
     * exists, which makes class initialisation fail.
     */
    private static ResourceBundle bundle
            = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Change default locale and reload bundle. This will affect all strings from
     * now on.
     *
     * @param locale the new default Locale
     */
    public static void setLocale(Locale locale) {
        // Changes the JVM-wide default locale, which also affects every other locale-sensitive
        // call in the program.
        Locale.setDefault(locale);
        reload();
    }

    /**
     * Reloads bundles based on current default Locale.
     *
     * Call if expecting locale to change.
     */
    public static void reload() {
        bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }

    /**
     * Get a UI string by its key, or returns something if no such string [does
     * not throw].
     *
     * @param key usual {@code key = "value"} key=value style
     * @return the value mapped by key, or {@code "!" + key + "!"} if key is
     * not defined in the bundle.
     */
    public static String get(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            logger.log(Level.WARNING,
                    "Missing UI string for key: {0}", key);
            return "!" + key + "!";
        }
    }

    /**
     * Format a message with current locale having key from the messages bundle.
     *
     * Usage: {@code format("MSG_KEY", "x", 2)} to produce
     * {@code "Hi x, you have 2 new messages."} given <pre>
     * MSG_KEY=Hi {0}, you have {1} new messages.
     * </pre>
     *
     * @param key a message key defined in the messages bundle
     * @param args any arguments to substitute in the message; follow this with
     * a list of values for the substitutions.
     * @return a formatted message
     */
    public static String format(String key, Object... args) {
        // A missing key yields the !key! text, which has no placeholders, so args are then
        // ignored. In bundle values, single quotes are MessageFormat quoting characters.
        return MessageFormat.format(get(key), args);
    }
}
