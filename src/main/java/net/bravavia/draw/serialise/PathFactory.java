/*
 * Rebuilds a Path2D.Double from PathData by replaying each row, in order, as the segment its first
 * value names, under the given winding rule.
 */
package net.bravavia.draw.serialise;

import java.awt.geom.Path2D;

/**
 * Rebuilds the Path2D that Path2DPersistenceDelegate wrote as a winding rule and PathData.
 */
public class PathFactory {

    private PathFactory() {
    }

    public static Path2D.Double createPath(int windingRule, PathData pathData) {
        Path2D.Double path = new Path2D.Double(windingRule);
        for (double[] row : pathData.getData()) {
            switch ((int) row[0]) {
                case 0 -> path.moveTo(row[1], row[2]);
                case 1 -> path.lineTo(row[1], row[2]);
                case 2 -> path.quadTo(row[1], row[2], row[3], row[4]);
                case 3 -> path.curveTo(row[1], row[2], row[3], row[4], row[5], row[6]);
                // Type 4 and any other value close the path; a row too short for its type throws
                // ArrayIndexOutOfBoundsException.
                default -> path.closePath();
            }
        }
        return path;
    }
}
