package net.bravavia.draw.serialise;

/**
 * The segments of a Path2D as rows of doubles, each a segment type (0 to 4, as the PathIterator
 * constants) followed by its coordinates. Written by Path2DPersistenceDelegate.
 */
public class PathData {
    private double[][] data;

    public PathData() {
    }

    public PathData(double[][] data) {
        this.data = data;
    }

    public double[][] getData() {
        return data;
    }

    public void setData(double[][] data) {
        this.data = data;
    }
}
