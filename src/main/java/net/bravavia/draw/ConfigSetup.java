package net.bravavia.draw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the user preferences of Gesticulate (such as "darkTheme" and "canvasColor") in a
 * properties file in the user's home folder. The file is read once, when the object is made, and
 * written by setUserPreferences.
 */
public class ConfigSetup {

    private static final String PREFERENCES_FILE = ".gesticulate.properties";

    private static final Logger logger = Logger.getLogger(ConfigSetup.class.getName());

    private final File file;

    private final Properties userPrefs = new Properties();

    /**
     * Reads the preferences file. A missing or unreadable file leaves the preferences empty, so
     * every caller falls back to its default.
     */
    public ConfigSetup() {
        file = new File(System.getProperty("user.home"), PREFERENCES_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                userPrefs.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                logger.log(Level.WARNING, "Can''t read preferences {0}", file);
            }
        }
    }

    /**
     * The live preferences: changes to the returned object are kept once setUserPreferences is
     * called.
     */
    public Properties getUserPreferences() {
        return userPrefs;
    }

    /**
     * Takes the given preferences and writes them to the preferences file. A write failure is
     * only logged.
     */
    public void setUserPreferences(Properties prefs) {
        if (prefs != userPrefs) {
            userPrefs.clear();
            userPrefs.putAll(prefs);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            userPrefs.store(out, "Gesticulate preferences");
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Can''t write preferences {0}", file);
        }
    }

}
