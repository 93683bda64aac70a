package net.bravavia.draw.util;

/**
 * Two-dimensional vector helpers.
 */
public class V2 {

    private V2() {
    }

    /**
     * Returns the vector (x, y) rotated by theta about the origin.
     */
    public static CanvasPoint rot(double x, double y, double theta) {
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        return new CanvasPoint(x * cos - y * sin, x * sin + y * cos);
    }
}
