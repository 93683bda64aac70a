/*
 * Holds one sub-path's geometry with its position index and hole flag, which are fixed at
 * construction. Its rendering attributes (stroke color, fill color, stroke and transform) can be
 * changed at any time.
 */
package net.bravavia.draw.svg;

import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

public class SubPathInfo  {
    private final Path2D.Double path2D;
    private final int index;
    private final boolean isHole;
    private Color strokeColor;
    private Color fillColor;
    private Stroke stroke;
    private AffineTransform transform;

    /**
     * Only the path, index and hole flag are taken here. The four styling fields stay null until
     * their setters are called.
     */
    public SubPathInfo(Path2D.Double path2D, int index, boolean isHole) {
        this.path2D = path2D;
        this.index = index;
        this.isHole = isHole;
    }

    public boolean isHole() {
        return isHole;
    }

    public Path2D.Double getPath2D() {
        return path2D;
    }

    public int getIndex() {
        return index;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setStroke(Stroke stroke) {
         this.stroke = stroke;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }

    public AffineTransform getTransform() {
        return transform;
    }
}
