package net.bravavia.draw.geom;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.util.CanvasPoint;

/**
 * A group of items that are selected, moved and turned as one. Its start and end are the corners
 * of the box round its items; its scale is applied about its start.
 */
public class Grouped extends DrawItem {
    private List<DrawItem> drawItems = new ArrayList<>();
    private double scale = 1;

    /**
     * Adds the item and widens the box of the group to hold it.
     */
    public void addDrawItem(DrawItem item) {
        Rectangle2D b = item.getRotation().createTransformedShape(item.getBounds()).getBounds2D();
        if (drawItems.isEmpty()) {
            start = new CanvasPoint(b.getMinX(), b.getMinY());
            end = new CanvasPoint(b.getMaxX(), b.getMaxY());
        } else {
            start = new CanvasPoint(Math.min(start.x, b.getMinX()), Math.min(start.y, b.getMinY()));
            end = new CanvasPoint(Math.max(end.x, b.getMaxX()), Math.max(end.y, b.getMaxY()));
        }
        drawItems.add(item);
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(start.x, start.y, (end.x - start.x) * scale, (end.y - start.y) * scale);
    }

    /** From the canvas frame of the group into the frame of its items. */
    private AffineTransform toItems() {
        AffineTransform at = AffineTransform.getTranslateInstance(start.x, start.y);
        at.scale(scale, scale);
        at.translate(-start.x, -start.y);
        return at;
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
        g2.transform(toItems());
        for (DrawItem item : drawItems) {
            item.draw(g2, canvas);
        }
    }

    @Override
    public boolean contains(double x, double y) {
        Point2D p = toItem(x, y);
        Point2D q = new Point2D.Double(start.x + (p.getX() - start.x) / scale, start.y + (p.getY() - start.y) / scale);
        return drawItems.stream().anyMatch(item -> item.contains(q.getX(), q.getY()));
    }

    @Override
    public void moveTo(double dx, double dy) {
        start.translate(dx, dy);
        end.translate(dx, dy);
        drawItems.forEach(item -> item.moveTo(dx, dy));
    }

    @Override
    public void scale(double sx, double sy, CanvasPoint origin) {
        AffineTransform at = AffineTransform.getTranslateInstance(origin.x, origin.y);
        at.scale(sx, sy);
        at.translate(-origin.x, -origin.y);
        at.transform(start, start);
        at.transform(end, end);
        drawItems.forEach(item -> item.scale(sx, sy, origin));
    }

    /**
     * The items as they are shown: the scale of the group applied to each, for ungrouping.
     */
    public List<DrawItem> release() {
        if (scale != 1) {
            drawItems.forEach(item -> item.scale(scale, scale, start));
        }
        return drawItems;
    }

    public List<DrawItem> getDrawItems() {
        return drawItems;
    }

    public void setDrawItems(List<DrawItem> drawItems) {
        this.drawItems = drawItems;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
