/*
 * Encodes a Path2D.Double for XMLEncoder by flattening its segments into rows of doubles. The
 * result is written as a call to PathFactory.createPath with the winding rule and that data
 * wrapped in PathData. getPathData does the flattening, and both mutatesTo and instantiate use it.
 */
package net.bravavia.draw.serialise;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Path2D exposes no properties that XMLEncoder can use to rebuild it.
// This delegate records all the segment types and points into an
// array-of-arrays double[][], and encodes the path as a call to
// PathFactory.createPath with the winding rule and that data.
// Two paths are considered equivalent when their winding rules and
// recorded data match.
public class Path2DPersistenceDelegate extends DefaultPersistenceDelegate {

    /**
     * The encoder asks mutatesTo whether an existing instance can stand in for the old one. It
     * gives true only for two Path2D.Double values with the same winding rule and equal rows.
     * Anything else gives false, so a new instance is created.
     */
    @Override
    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
        if (oldInstance instanceof Path2D.Double &&
            newInstance instanceof Path2D.Double) {
            Path2D.Double oldPath = (Path2D.Double) oldInstance;
            Path2D.Double newPath = (Path2D.Double) newInstance;
            // Check the winding rule first, there's no sense iterating the
            // points for comparison if the winding rules differ.
            if (oldPath.getWindingRule() != newPath.getWindingRule()) {
                return false;
            }
            double[][] oldData = getPathData(oldPath);
            double[][] newData = getPathData(newPath);
            return Arrays.deepEquals(oldData, newData);
        } else {
            return false;
        }
    }

    @Override
    protected Expression instantiate(Object oldInstance, Encoder out) {
        // Any type other than Path2D.Double throws ClassCastException at this cast. The winding
        // rule is boxed to an Integer as the first argument.
        Path2D.Double path = (Path2D.Double) oldInstance;
        return new Expression(path, PathFactory.class, "createPath",
                              new Object[] {
                                  path.getWindingRule(),
                                  new PathData(getPathData(path))
                              });
    }

    private double[][] getPathData(Path2D.Double path) {
        List<double[]> pathData = new ArrayList<>();
        // Sized for the largest segment: a cubic curve fills all six entries with its three
        // points.
        double[] coords = new double[6];
        // A null transform yields the path's own coordinates, unchanged.
        PathIterator iterator = path.getPathIterator(null);
        while (!iterator.isDone()) {
            // Each entry starts with the segment type, followed by its points
            int segmentType = iterator.currentSegment(coords);
            // The leading code copies the PathIterator constants 0 to 4, and each row keeps only
            // the coordinates its type uses. For example, a closed triangle gives the rows
            // [0,x,y], [1,x,y], [1,x,y], [4].
            switch (segmentType) {
            case PathIterator.SEG_MOVETO:
                pathData.add(new double[] {
                        0.0,
                        coords[0],
                        coords[1]
                });
                break;
            case PathIterator.SEG_LINETO:
                pathData.add(new double[] {
                        1.0,
                        coords[0],
                        coords[1]
                });
                break;
            case PathIterator.SEG_QUADTO:
                pathData.add(new double[] {
                        2.0,
                        coords[0],
                        coords[1],
                        coords[2],
                        coords[3]
                });
                break;
            case PathIterator.SEG_CUBICTO:
                pathData.add(new double[] {
                        3.0,
                        coords[0],
                        coords[1],
                        coords[2],
                        coords[3],
                        coords[4],
                        coords[5]
                });
                break;
            case PathIterator.SEG_CLOSE:
                pathData.add(new double[] {
                        4.0
                });
                break;
            }
            iterator.next();
        }
        // A path with no segments gives a zero-length array, and two such paths compare as equal.
        return pathData.toArray(double[][]::new);
    }
}
