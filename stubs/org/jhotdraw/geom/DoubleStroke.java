/*
 * Stand-in for org.jhotdraw.geom.DoubleStroke, which no package registry serves: a Stroke that
 * outlines a shape with two parallel lines. Only the members that Gesticulate calls are here.
 */
package org.jhotdraw.geom;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

public class DoubleStroke implements Stroke {
    private final double innerWidth;
    private final double outlineWidth;

    /**
     * @param innerWidth   the gap between the two lines
     * @param outlineWidth the width of each line
     */
    public DoubleStroke(double innerWidth, double outlineWidth) {
        this.innerWidth = innerWidth;
        this.outlineWidth = outlineWidth;
    }

    public double getInnerWidth() {
        return innerWidth;
    }

    public double getOutlineWidth() {
        return outlineWidth;
    }

    /** The band of the full width, less the band of the gap, leaves the two lines. */
    @Override
    public Shape createStrokedShape(Shape shape) {
        Area outer = new Area(new BasicStroke((float) (innerWidth + 2 * outlineWidth),
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(shape));
        outer.subtract(new Area(new BasicStroke((float) innerWidth,
                BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(shape)));
        return outer;
    }
}
