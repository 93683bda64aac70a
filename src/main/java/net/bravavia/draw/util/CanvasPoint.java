package net.bravavia.draw.util;

import java.awt.geom.Point2D;

/**
 * A point on the canvas. Its x and y are bean properties, so XMLEncoder can write it.
 */
public class CanvasPoint extends Point2D.Double {

    public CanvasPoint() {
    }

    public CanvasPoint(double x, double y) {
        super(x, y);
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void translate(double dx, double dy) {
        x += dx;
        y += dy;
    }

    /**
     * Rotates the point by theta about the origin.
     */
    public void rotate(double theta) {
        CanvasPoint p = V2.rot(x, y, theta);
        x = p.x;
        y = p.y;
    }
}
