package net.bravavia.draw.util;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Static helpers for files and image resources.
 */
public final class FileUtils {

    private static final Logger logger = Logger.getLogger(FileUtils.class.getName());

    private FileUtils() {
    } // only has static methods

    /**
     * Loads a PNG from the class path together with its double-size variant, when there is one
     * (for "/images/line.png" that is "/images/line@2x.png"), so HiDPI screens get the sharp
     * image. Returns null when the resource is missing or can't be read.
     */
    public static ImageIcon createMultiDpiImageIcon(String path) {
        BufferedImage base = readImage(path);
        if (base == null) {
            logger.log(Level.WARNING, "Can''t fetch resource {0}", path);
            return null;
        }
        int dot = path.lastIndexOf('.');
        BufferedImage large = (dot < 0) ? null : readImage(path.substring(0, dot) + "@2x" + path.substring(dot));
        Image image = (large == null) ? base : new BaseMultiResolutionImage(base, large);
        return new ImageIcon(image);
    }

    private static BufferedImage readImage(String path) {
        URL url = FileUtils.class.getResource(path);
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * True when the default screen draws with a scale of two or more (a Retina or other HiDPI
     * screen). Always false without a display.
     */
    public static boolean isRetina() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform().getScaleX() >= 2.0;
    }

    /**
     * The extension of the file's name, see {@link #getExtension(String)}.
     */
    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * The text after the last dot of the name, as written (not lower-cased), or "" when the name
     * has no dot. For example "map.GST" gives "GST".
     */
    public static String getExtension(String filename) {
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
        int dot = filename.lastIndexOf('.');
        return (dot > slash) ? filename.substring(dot + 1) : "";
    }

    /**
     * Writes the text to the file in UTF-8, replacing what the file held.
     */
    public static void writeStringToFile(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

}
