/*
 * Accepts only files whose names end in .gst, in any letter case.
 */
package net.bravavia.draw.util;

import java.io.File;
import java.io.FilenameFilter;

public class AwtCanvasFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".gst");
    }
}
