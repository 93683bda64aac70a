/*
 * Receives SVG path commands one at a time through Batik's path-handler callbacks and appends
 * matching segments to a Path2D.Double supplied by the caller. Relative commands are resolved by
 * adding their offsets to the path's current point at the moment of the call. The last control
 * point and the kind of the last curve are kept in fields between calls, so that S and T commands
 * can reflect the control point of the curve before them. Every move, line, arc and close clears
 * that state. Arc geometry is not computed here but passed to svgHandler.addArcToPath, with a flag
 * that tells which command form produced the call.
 */
package net.bravavia.draw.svg;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.batik.parser.DefaultPathHandler;
import org.apache.batik.parser.ParseException;

/**
 * A path handler that creates a composite Path2D.Double from multiple SVG path elements.
 * This handler maintains state across multiple path elements to ensure proper continuity.
 */
public class CompositePathHandler extends DefaultPathHandler {

    /**
     * Used only by the two arc callbacks, which hand the whole arc computation to its addArcToPath
     * method.
     */
    private final SVGUtils svgHandler;
    /**
     * Appended to in place and never replaced, so segments from every callback accumulate in the
     * caller's shape; it is also the only source of the current point used by relative and smooth
     * commands.
     */
    private final Path2D.Double compositePath;

	// Logger
	private static final Logger logger = Logger.getLogger( CompositePathHandler.class.getName() );

    // Track the last control point for smooth curves
    private float lastControlX = 0.0f;
    private float lastControlY = 0.0f;
    /**
     * Together with lastCommand, decides whether a smooth curve reflects the stored control point;
     * lastControlX and lastControlY are only read when this is true.
     */
    private boolean hasLastControlPoint = false;
    /**
     * Holds "C" after any cubic command, including S, and "Q" after any quadratic command,
     * including T, and is empty after anything else. A run of S or T commands therefore keeps
     * reflecting, while a Q followed by S does not.
     */
    private String lastCommand = "";

	/**
	 * The path is neither cleared nor given a starting moveTo here, so segments already in it
	 * supply the current point for the first relative command.
	 */
	public CompositePathHandler(Path2D.Double compositePath, SVGUtils svgHandler) {
        this.svgHandler = svgHandler;
        this.compositePath = compositePath;
	}

    /**
     * Reset the control point state.
     */
    private void resetControlPoint() {
        // The stored coordinates are left untouched; clearing the flag and the command is enough,
        // because both smooth branches check them before reading the coordinates.
        hasLastControlPoint = false;
        lastCommand = "";
    }

    @Override
    public void movetoAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: movetoAbs({0}, {1})", new Object[]{x, y});
        compositePath.moveTo(x, y);
        // A move ends any curve chain, so a following S or T takes the new point as its first
        // control point instead of reflecting.
        resetControlPoint();
    }

    @Override
    public void movetoRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: movetoRel({0}, {1})", new Object[]{x, y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        // Path2D reports a null current point while the path has no segments, so the offset can
        // only be added once something has been drawn.
        if (currentPoint != null) {
            compositePath.moveTo(currentPoint.getX() + x, currentPoint.getY() + y);
        } else {
            // With no current point the offsets act as absolute coordinates, which matches SVG's
            // rule that a relative moveto at the start of a path is treated as absolute.
            compositePath.moveTo(x, y);
        }
        resetControlPoint();
    }

    @Override
    public void linetoAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoAbs({0}, {1})", new Object[]{x, y});
        compositePath.lineTo(x, y);
        resetControlPoint();
    }

    @Override
    public void linetoRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoRel({0}, {1})", new Object[]{x, y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            compositePath.lineTo(currentPoint.getX() + x, currentPoint.getY() + y);
        } else {
            compositePath.lineTo(x, y);
        }
        resetControlPoint();
    }

    @Override
    public void curvetoCubicAbs(float x1, float y1, float x2, float y2, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoCubicAbs({0}, {1}, {2}, {3}, {4}, {5})",
            new Object[]{x1, y1, x2, y2, x, y});
        // Batik hands over absolute coordinates, so they go straight to the path.
        compositePath.curveTo(x1, y1, x2, y2, x, y);

        // Update control point for smooth curves
        lastControlX = x2;
        lastControlY = y2;
        // Only the second control point is kept, since that is the one an immediately following S
        // reflects through the end point.
        hasLastControlPoint = true;
        lastCommand = "C";
    }

    @Override
    public void curvetoCubicRel(float x1, float y1, float x2, float y2, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoCubicRel({0}, {1}, {2}, {3}, {4}, {5})",
            new Object[]{x1, y1, x2, y2, x, y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            double currentX = currentPoint.getX();
            double currentY = currentPoint.getY();
            // All three points are offset from the same starting point, not from each other; for
            // example, from (5,5) with offsets (1,1), (2,3) and (4,0) the curve uses (6,6), (7,8)
            // and (9,5).
            compositePath.curveTo(currentX + x1, currentY + y1, currentX + x2, currentY + y2, currentX + x, currentY + y);

            // Update control point for smooth curves
            lastControlX = (float)(currentX + x2);
            // The stored control point is absolute, (7,8) in that example, so the smooth handlers
            // can reflect it about an absolute current point; the float cast can lose precision
            // that the double path keeps.
            lastControlY = (float)(currentY + y2);
        } else {
            compositePath.curveTo(x1, y1, x2, y2, x, y);
            lastControlX = x2;
            lastControlY = y2;
        }
        hasLastControlPoint = true;
        lastCommand = "C";
    }

    @Override
    public void curvetoQuadraticAbs(float x1, float y1, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoQuadraticAbs({0}, {1}, {2}, {3})",
            new Object[]{x1, y1, x, y});
        compositePath.quadTo(x1, y1, x, y);

        // Update control point for smooth curves
        lastControlX = x1;
        lastControlY = y1;
        hasLastControlPoint = true;
        lastCommand = "Q";
    }

    @Override
    public void curvetoQuadraticRel(float x1, float y1, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoQuadraticRel({0}, {1}, {2}, {3})",
            new Object[]{x1, y1, x, y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            double currentX = currentPoint.getX();
            double currentY = currentPoint.getY();
            compositePath.quadTo(currentX + x1, currentY + y1, currentX + x, currentY + y);

            // Update control point for smooth curves
            lastControlX = (float)(currentX + x1);
            // The quadratic control point is likewise stored in absolute form, because a following
            // T reflects it.
            lastControlY = (float)(currentY + y1);
        } else {
            compositePath.quadTo(x1, y1, x, y);
            lastControlX = x1;
            lastControlY = y1;
        }
        hasLastControlPoint = true;
        lastCommand = "Q";
    }

    @Override
    public void curvetoCubicSmoothAbs(float x2, float y2, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoCubicSmoothAbs({0}, {1}, {2}, {3})",
            new Object[]{x2, y2, x, y});

        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            float controlX1, controlY1;

            // Reflection applies only right after a cubic command. With current point (10,10) and
            // stored control (6,8), the first control point becomes (2*10-6, 2*10-8) = (14,12).
            if (hasLastControlPoint && "C".equals(lastCommand)) {
                // Reflect the last control point
                controlX1 = 2 * (float)currentPoint.getX() - lastControlX;
                controlY1 = 2 * (float)currentPoint.getY() - lastControlY;
            } else {
                // If no previous cubic curve, use current point as first control point
                controlX1 = (float)currentPoint.getX();
                // Without a preceding cubic, the first control point coincides with the current
                // point.
                controlY1 = (float)currentPoint.getY();
            }

            compositePath.curveTo(controlX1, controlY1, x2, y2, x, y);

            // Update control point for next smooth curve
            lastControlX = x2;
            // The explicit second control point is stored, so the next S reflects it in turn.
            lastControlY = y2;
        } else {
            // No current point, use the second control point for both control points
            compositePath.curveTo(x2, y2, x2, y2, x, y);
            lastControlX = x2;
            lastControlY = y2;
        }

        hasLastControlPoint = true;
        lastCommand = "C";
    }

    @Override
    public void curvetoCubicSmoothRel(float x2, float y2, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoCubicSmoothRel({0}, {1}, {2}, {3})",
            new Object[]{x2, y2, x, y});

        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            double currentX = currentPoint.getX();
            double currentY = currentPoint.getY();
            float controlX1, controlY1;

            if (hasLastControlPoint && "C".equals(lastCommand)) {
                // Reflect the last control point
                controlX1 = 2 * (float)currentX - lastControlX;
                // The stored control point is already absolute, so it is reflected about the
                // absolute current point; only x2, y2, x and y are offsets here.
                controlY1 = 2 * (float)currentY - lastControlY;
            } else {
                // If no previous cubic curve, use current point as first control point
                controlX1 = (float)currentX;
                controlY1 = (float)currentY;
            }

            // The reflected first control point is used as it is, while the second control point
            // and the end point are shifted by the current point.
            compositePath.curveTo(controlX1, controlY1, currentX + x2, currentY + y2, currentX + x, currentY + y);

            // Update control point for next smooth curve
            lastControlX = (float)(currentX + x2);
            lastControlY = (float)(currentY + y2);
        } else {
            // No current point, use the second control point for both control points
            compositePath.curveTo(x2, y2, x2, y2, x, y);
            lastControlX = x2;
            lastControlY = y2;
        }

        hasLastControlPoint = true;
        lastCommand = "C";
    }

    @Override
    public void curvetoQuadraticSmoothAbs(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoQuadraticSmoothAbs({0}, {1})",
            new Object[]{x, y});

        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            float controlX, controlY;

            // The same reflection rule applies to quadratics, keyed on "Q". With current point
            // (4,0) and stored control (2,3), the control becomes (6,-3).
            if (hasLastControlPoint && "Q".equals(lastCommand)) {
                // Reflect the last control point
                controlX = 2 * (float)currentPoint.getX() - lastControlX;
                controlY = 2 * (float)currentPoint.getY() - lastControlY;
            } else {
                // If no previous quadratic curve, use current point as control point
                controlX = (float)currentPoint.getX();
                controlY = (float)currentPoint.getY();
            }

            compositePath.quadTo(controlX, controlY, x, y);

            // Update control point for next smooth curve
            lastControlX = controlX;
            // Unlike the cubic smooth case, the computed control point itself is stored, because T
            // carries no explicit control point to keep, and a chain of T commands needs each
            // derived point to reflect the next.
            lastControlY = controlY;
        } else {
            // No current point, treat as line
            compositePath.quadTo(x, y, x, y);
            lastControlX = x;
            lastControlY = y;
        }

        hasLastControlPoint = true;
        lastCommand = "Q";
    }

    @Override
    public void curvetoQuadraticSmoothRel(float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: curvetoQuadraticSmoothRel({0}, {1})",
            new Object[]{x, y});

        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            double currentX = currentPoint.getX();
            double currentY = currentPoint.getY();
            float controlX, controlY;

            if (hasLastControlPoint && "Q".equals(lastCommand)) {
                // Reflect the last control point
                controlX = 2 * (float)currentX - lastControlX;
                // The stored control is absolute, so it is reflected about the absolute current
                // point before the relative end point is applied.
                controlY = 2 * (float)currentY - lastControlY;
            } else {
                // If no previous quadratic curve, use current point as control point
                controlX = (float)currentX;
                controlY = (float)currentY;
            }

            // Only the end point is offset here; the control point was already derived in absolute
            // coordinates.
            compositePath.quadTo(controlX, controlY, currentX + x, currentY + y);

            // Update control point for next smooth curve
            lastControlX = controlX;
            lastControlY = controlY;
        } else {
            // No current point, treat as line
            compositePath.quadTo(x, y, x, y);
            lastControlX = x;
            lastControlY = y;
        }

        hasLastControlPoint = true;
        lastCommand = "Q";
    }

    @Override
    public void linetoHorizontalAbs(float x) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoHorizontalAbs({0})", new Object[]{x});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            // A horizontal line keeps the current y and replaces only x.
            compositePath.lineTo(x, currentPoint.getY());
        } else {
            compositePath.lineTo(x, 0);
        }
        resetControlPoint();
    }

    @Override
    public void linetoHorizontalRel(float x) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoHorizontalRel({0})", new Object[]{x});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            // The offset moves x only; y stays at the current point's value.
            compositePath.lineTo(currentPoint.getX() + x, currentPoint.getY());
        } else {
            compositePath.lineTo(x, 0);
        }
        resetControlPoint();
    }

    @Override
    public void linetoVerticalAbs(float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoVerticalAbs({0})", new Object[]{y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            // A vertical line keeps the current x and replaces only y.
            compositePath.lineTo(currentPoint.getX(), y);
        } else {
            compositePath.lineTo(0, y);
        }
        resetControlPoint();
    }

    @Override
    public void linetoVerticalRel(float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: linetoVerticalRel({0})", new Object[]{y});
        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            // The offset moves y only; x stays at the current point's value.
            compositePath.lineTo(currentPoint.getX(), currentPoint.getY() + y);
        } else {
            compositePath.lineTo(0, y);
        }
        resetControlPoint();
    }

    @Override
    public void arcAbs(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: arcAbs({0}, {1}, {2}, {3}, {4}, {5}, {6})",
            new Object[]{rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y});
        // The last argument tells addArcToPath that the call came from the absolute form; the end
        // point is already absolute.
        svgHandler.addArcToPath(compositePath, rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y, true);
        resetControlPoint();
    }

    @Override
    public void arcRel(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) throws ParseException {
        logger.log(Level.FINEST, "CompositePathHandler: arcRel({0}, {1}, {2}, {3}, {4}, {5}, {6})",
            new Object[]{rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y});

        Point2D currentPoint = compositePath.getCurrentPoint();
        if (currentPoint != null) {
            // The relative end point is made absolute before the call and narrowed to float to fit
            // the method's parameters, while the last argument still marks the call as relative.
            svgHandler.addArcToPath(compositePath, rx, ry, xAxisRotation, largeArcFlag, sweepFlag,
                (float)(currentPoint.getX() + x), (float)(currentPoint.getY() + y), false);
        } else {
            svgHandler.addArcToPath(compositePath, rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y, false);
        }
        // An arc ends any curve chain, just as a line does.
        resetControlPoint();
    }


	@Override
	public void closePath() throws ParseException {
        logger.finest("CompositePathHandler: closePath()");
        // Path2D closes the subpath back to its last moveTo. Clearing the curve state then means
        // an S or T right after Z does not reflect.
        compositePath.closePath();
        resetControlPoint();
	}
}
