package net.bravavia.draw.svg;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.batik.parser.DefaultPathHandler;
import org.apache.batik.parser.ParseException;

/**
 * Handles path parsing with proper subpath tracking for SVG paths.
 * Each moveto command (m/M) starts a new subpath.
 */
class SubPathIterator extends DefaultPathHandler {

    /**
     * This is used only to append arcs to the current path.
     */
    private final SVGUtils svgHandler;
    private final List<Path2D.Double> subPaths = new ArrayList<>();
    /**
     * This is null before the first moveto and again after getSubPaths. Every drawing command
     * checks for null and opens a subpath in that case.
     */
    private Path2D.Double currentPath = null;

    // Track the last control point for smooth curve commands
    private Point2D.Double lastCubicControlPoint = null;
    private Point2D.Double lastQuadraticControlPoint = null;
    /**
     * These flags record whether the immediately preceding command was a cubic or a quadratic.
     * Only then may the smooth commands reflect the stored control point.
     */
    private boolean lastWasCubic = false;
    private boolean lastWasQuadratic = false;

    private static final Logger logger = Logger.getLogger(SubPathIterator.class.getName());

    SubPathIterator(SVGUtils svgHandler) {
        this.svgHandler = svgHandler;
    }

    /**
     * Returns the list of completed subpaths created during parsing.
     */
    public List<Path2D.Double> getSubPaths() {
        // This sets currentPath to null, so a drawing command parsed after this call starts a new
        // subpath instead of extending the old one. The list is a new copy, but the Path2D objects
        // in it are the same instances the handler built.
        finalizeCurrentPath();
        return new ArrayList<>(subPaths);
    }

    // ===== SUBPATH MANAGEMENT =====

    /**
     * Starts a new subpath (called for moveto commands).
     */
    private void startNewSubPath() {
        finalizeCurrentPath();
        // Every caller follows this with a moveTo, so whenever currentPath is non-null its current
        // point is non-null too.
        currentPath = new Path2D.Double();
        // Reset control point tracking for new subpath
        lastCubicControlPoint = null;
        lastQuadraticControlPoint = null;
        lastWasCubic = false;
        lastWasQuadratic = false;
        logger.finest("Started new subpath");
    }

    /**
     * Finalizes the current path if it has content.
     */
    private void finalizeCurrentPath() {
        // A subpath that holds only a moveTo still has a current point, so it counts as non-empty
        // and is kept. "M0,0 M5,5" yields two single-point subpaths.
        if (currentPath != null && !isPathEmpty(currentPath)) {
            subPaths.add(currentPath);
            logger.log(Level.FINEST, "Finalized subpath {0}", subPaths.size());
        }
        currentPath = null;
    }

    /**
     * Checks if a path is empty (has no drawable content).
     */
    private boolean isPathEmpty(Path2D path) {
        // A path is empty if it has no points to draw
        // Path2D doesn't have a simple "isEmpty" method, so we use getCurrentPoint
        return path.getCurrentPoint() == null;
    }

    /**
     * Resets control point tracking for curve commands.
     */
    private void resetCurveTracking() {
        // Only the flags are cleared. The stored control points stay, but smooth commands ignore
        // them unless the matching flag is set.
        lastWasCubic = false;
        lastWasQuadratic = false;
    }

    // ===== PATH HANDLER METHODS =====

    @Override
    public void movetoAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: movetoAbs({0}, {1})", new Object[]{x, y});
        startNewSubPath();
        currentPath.moveTo(x, y);
        resetCurveTracking();
    }

    @Override
    public void movetoRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: movetoRel({0}, {1})", new Object[]{x, y});

        // Get current position (or start at origin) before the new subpath replaces it
        Point2D currentPoint = currentPath != null ? currentPath.getCurrentPoint() : null;
        // finalizeCurrentPath inside startNewSubPath sets currentPath to null, so the current
        // point must be read before this call or the move would always resolve from the origin.
        startNewSubPath();

        // After a closePath, Path2D reports the subpath's starting point as the current point, so
        // "m" after "z" is measured from that start. For example, M10,10 L20,10 z m5,0 moves to
        // (15,10).
        if (currentPoint != null) {
            currentPath.moveTo(currentPoint.getX() + x, currentPoint.getY() + y);
        } else {
            currentPath.moveTo(x, y);
        }
        resetCurveTracking();
    }

    @Override
    public void linetoAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoAbs({0}, {1})", new Object[]{x, y});

        // Without a subpath the endpoint becomes a moveTo, so this first segment is not drawn and
        // only sets the start point.
        if (currentPath == null) {
            // If no current path, start one (shouldn't normally happen with proper SVG)
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            currentPath.lineTo(x, y);
        }
        resetCurveTracking();
    }

    @Override
    public void linetoRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoRel({0}, {1})", new Object[]{x, y});

        if (currentPath == null) {
            // If no current path, start one (shouldn't normally happen with proper SVG)
            startNewSubPath();
            // With no subpath the relative offset is taken as an absolute start point.
            currentPath.moveTo(x, y);  // Treat as absolute in this case
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                currentPath.lineTo(currentPoint.getX() + x, currentPoint.getY() + y);
            } else {
                // Fallback to treating as absolute if no current point
                currentPath.lineTo(x, y);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void curvetoCubicAbs(float x1, float y1, float x2, float y2, float x, float y)
            throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoCubicAbs({0}, {1}, {2}, {3}, {4}, {5})",
                new Object[]{x1, y1, x2, y2, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            currentPath.curveTo(x1, y1, x2, y2, x, y);
        }

        // Track the second control point for smooth curve reflection
        lastCubicControlPoint = new Point2D.Double(x2, y2);
        // The control point is recorded even when the branch above only did a moveTo, so a
        // following S reflects (x2, y2).
        lastWasCubic = true;
        // A quadratic clears this flag and a cubic clears the quadratic one. An S after a Q or a T
        // after a C therefore takes the current point as its control point instead of reflecting.
        lastWasQuadratic = false;
    }

    @Override
    public void curvetoCubicRel(float x1, float y1, float x2, float y2, float x, float y)
            throws ParseException {
        if (currentPath == null) {
            startNewSubPath();
            // With no subpath the relative endpoint is used as an absolute position, and the
            // control points are ignored.
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                double baseX = currentPoint.getX();
                double baseY = currentPoint.getY();
                currentPath.curveTo(baseX + x1, baseY + y1, baseX + x2, baseY + y2, baseX + x, baseY + y);
                // Track the second control point (in absolute coordinates) for smooth curve reflection
                lastCubicControlPoint = new Point2D.Double(baseX + x2, baseY + y2);
            } else {
                // If no current point, treat as absolute
                currentPath.curveTo(x1, y1, x2, y2, x, y);
                // The stored control point must be absolute because reflection subtracts it from
                // the absolute current point.
                lastCubicControlPoint = new Point2D.Double(x2, y2);
            }
        }
        lastWasCubic = true;
        lastWasQuadratic = false;
    }

    @Override
    public void curvetoQuadraticAbs(float x1, float y1, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoQuadraticAbs({0}, {1}, {2}, {3})",
                new Object[]{x1, y1, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            currentPath.quadTo(x1, y1, x, y);
        }

        lastQuadraticControlPoint = new Point2D.Double(x1, y1);
        lastWasQuadratic = true;
        lastWasCubic = false;
    }

    @Override
    public void curvetoQuadraticRel(float x1, float y1, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoQuadraticRel({0}, {1}, {2}, {3})",
                new Object[]{x1, y1, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                double baseX = currentPoint.getX();
                double baseY = currentPoint.getY();
                currentPath.quadTo(
                        (float) (baseX + x1), (float) (baseY + y1),
                        (float) (baseX + x), (float) (baseY + y)
                );
                // Track the control point (in absolute coordinates) for smooth curve reflection
                lastQuadraticControlPoint = new Point2D.Double(baseX + x1, baseY + y1);
            } else {
                // If no current point, treat as absolute
                currentPath.quadTo(x1, y1, x, y);
                lastQuadraticControlPoint = new Point2D.Double(x1, y1);
            }
        }

        lastWasQuadratic = true;
        lastWasCubic = false;
    }

    @Override
    public void curvetoCubicSmoothAbs(float x2, float y2, float x, float y)
            throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoCubicSmoothAbs({0}, {1}, {2}, {3})",
                new Object[]{x2, y2, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                // The first control point mirrors the previous cubic's second control point
                // through the current point. With current point (10,10) and last control (6,8) it
                // becomes (2*10-6, 2*10-8) = (14,12).
                float x1, y1;

                // Calculate first control point as reflection of last control point
                if (lastWasCubic && lastCubicControlPoint != null) {
                    // Reflect the last control point through the current point
                    x1 = (float) (2 * currentPoint.getX() - lastCubicControlPoint.getX());
                    y1 = (float) (2 * currentPoint.getY() - lastCubicControlPoint.getY());
                } else {
                    // If previous command wasn't a curve, use current point as first control point
                    x1 = (float) currentPoint.getX();
                    y1 = (float) currentPoint.getY();
                }

                currentPath.curveTo(x1, y1, x2, y2, x, y);
            } else {
                currentPath.curveTo(x2, y2, x2, y2, x, y);
            }
        }

        // Update control point tracking
        lastCubicControlPoint = new Point2D.Double(x2, y2);
        lastWasCubic = true;
        lastWasQuadratic = false;
    }

    @Override
    public void curvetoCubicSmoothRel(float x2, float y2, float x, float y)
            throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoCubicSmoothRel({0}, {1}, {2}, {3})",
                new Object[]{x2, y2, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                double baseX = currentPoint.getX();
                double baseY = currentPoint.getY();
                float x1, y1;

                // Calculate first control point as reflection of last control point
                if (lastWasCubic && lastCubicControlPoint != null) {
                    // Reflect the last control point through the current point
                    x1 = (float) (2 * baseX - lastCubicControlPoint.getX());
                    y1 = (float) (2 * baseY - lastCubicControlPoint.getY());
                } else {
                    // If previous command wasn't a curve, use current point as first control point
                    x1 = (float) baseX;
                    y1 = (float) baseY;
                }

                currentPath.curveTo(x1, y1,
                        (float) (baseX + x2), (float) (baseY + y2),
                        (float) (baseX + x), (float) (baseY + y));

                // Update control point tracking in absolute coordinates
                lastCubicControlPoint = new Point2D.Double(baseX + x2, baseY + y2);
            } else {
                // If no current point, treat as absolute
                currentPath.curveTo(x2, y2, x2, y2, x, y);
                lastCubicControlPoint = new Point2D.Double(x2, y2);
            }
        }

        lastWasCubic = true;
        lastWasQuadratic = false;
    }

    @Override
    public void curvetoQuadraticSmoothAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoQuadraticSmoothAbs({0}, {1})",
                new Object[]{x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                float x1, y1;

                // Calculate control point as reflection of last quadratic control point
                if (lastWasQuadratic && lastQuadraticControlPoint != null) {
                    // Reflect the last control point through the current point
                    x1 = (float) (2 * currentPoint.getX() - lastQuadraticControlPoint.getX());
                    y1 = (float) (2 * currentPoint.getY() - lastQuadraticControlPoint.getY());
                } else {
                    // If previous command wasn't a quadratic curve, use current point as control point
                    x1 = (float) currentPoint.getX();
                    y1 = (float) currentPoint.getY();
                }

                currentPath.quadTo(x1, y1, x, y);
                // The reflected point is stored rather than the endpoint, so a chain of T commands
                // keeps mirroring. After Q4,0 5,5 a T mirrors (4,0) through (5,5) to (6,10), and
                // the next T mirrors (6,10).
                lastQuadraticControlPoint = new Point2D.Double(x1, y1);
            } else {
                // The control point equals the endpoint, which makes a degenerate curve that draws
                // as a straight segment to (x, y).
                currentPath.quadTo(x, y, x, y);
                lastQuadraticControlPoint = new Point2D.Double(x, y);
            }
        }

        lastWasQuadratic = true;
        lastWasCubic = false;
    }

    @Override
    public void curvetoQuadraticSmoothRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: curvetoQuadraticSmoothRel({0}, {1})",
                new Object[]{x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                double baseX = currentPoint.getX();
                double baseY = currentPoint.getY();
                float x1, y1;

                // Calculate control point as reflection of last quadratic control point
                if (lastWasQuadratic && lastQuadraticControlPoint != null) {
                    // Reflect the last control point through the current point
                    x1 = (float) (2 * baseX - lastQuadraticControlPoint.getX());
                    y1 = (float) (2 * baseY - lastQuadraticControlPoint.getY());
                } else {
                    // If previous command wasn't a quadratic curve, use current point as control point
                    x1 = (float) baseX;
                    y1 = (float) baseY;
                }

                // x1 and y1 are already absolute, either reflected or taken from the current
                // point. Only the endpoint needs the base added.
                currentPath.quadTo(x1, y1, (float) (baseX + x), (float) (baseY + y));
                lastQuadraticControlPoint = new Point2D.Double(x1, y1);
            } else {
                currentPath.quadTo(x, y, x, y);
                lastQuadraticControlPoint = new Point2D.Double(x, y);
            }
        }

        lastWasQuadratic = true;
        lastWasCubic = false;
    }

    @Override
    public void linetoHorizontalAbs(float x) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoHorizontalAbs({0})", x);

        if (currentPath == null) {
            startNewSubPath();
            // With no current point the missing coordinate defaults to 0, so H5 starts a subpath
            // at (5,0).
            currentPath.moveTo(x, 0);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                currentPath.lineTo(x, currentPoint.getY());
            } else {
                currentPath.lineTo(x, 0);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void linetoHorizontalRel(float x) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoHorizontalRel({0})", x);

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, 0);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                currentPath.lineTo(currentPoint.getX() + x, currentPoint.getY());
            } else {
                currentPath.lineTo(x, 0);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void linetoVerticalAbs(float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoVerticalAbs({0})", y);

        if (currentPath == null) {
            startNewSubPath();
            // As with H, the missing x defaults to 0 when no subpath exists.
            currentPath.moveTo(0, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                currentPath.lineTo(currentPoint.getX(), y);
            } else {
                currentPath.lineTo(0, y);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void linetoVerticalRel(float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: linetoVerticalRel({0})", y);

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(0, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                currentPath.lineTo(currentPoint.getX(), currentPoint.getY() + y);
            } else {
                currentPath.lineTo(0, y);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void arcAbs(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
            boolean sweepFlag, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: arcAbs({0}, {1}, {2}, {3}, {4}, {5}, {6})",
                new Object[]{rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            // Arcs are built by SVGUtils. This handler only supplies the current path and the
            // endpoint.
            svgHandler.addArcToPath(currentPath, rx, ry, xAxisRotation,
                    largeArcFlag, sweepFlag, x, y, true);
        }
        resetCurveTracking();
    }

    @Override
    public void arcRel(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
            boolean sweepFlag, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "SubPathIterator: arcRel({0}, {1}, {2}, {3}, {4}, {5}, {6})",
                new Object[]{rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y});

        if (currentPath == null) {
            startNewSubPath();
            currentPath.moveTo(x, y);
        } else {
            Point2D currentPoint = currentPath.getCurrentPoint();
            if (currentPoint != null) {
                // The endpoint is made absolute here, so the helper receives absolute coordinates
                // on both arc paths.
                svgHandler.addArcToPath(currentPath, rx, ry, xAxisRotation,
                        largeArcFlag, sweepFlag,
                        (float) (currentPoint.getX() + x), (float) (currentPoint.getY() + y), false);
            } else {
                svgHandler.addArcToPath(currentPath, rx, ry, xAxisRotation,
                        largeArcFlag, sweepFlag, x, y, false);
            }
        }
        resetCurveTracking();
    }

    @Override
    public void closePath() throws ParseException {
        logger.finest("SubPathIterator: closePath()");

        // A close with no open subpath changes nothing. The closed path stays current, so a
        // drawing command after "z" without a moveto appends to the same Path2D.
        if (currentPath != null) {
            currentPath.closePath();
        }

        resetCurveTracking();

        // The current subpath is now complete - it will be finalized when
        // the next moveto is encountered or when getSubPaths() is called
    }
}
