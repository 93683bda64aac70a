package net.bravavia.draw.geom;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ImageItem;
import net.bravavia.draw.util.CanvasPoint;

/**
 * An image on the canvas. The image data is the entry at imageIndex of the view's image list;
 * start is the top left corner, end holds the width and height of the image, and scale the size it
 * is shown at.
 */
public class Picture extends DrawItem {
    private int imageIndex;
    private double scale = 1;

    public Picture() {
    }

    public Picture(double x, double y) {
        start = new CanvasPoint(x, y);
    }

    /**
     * Sets the entry of the image list and the size of the image.
     */
    public void setImage(int index, double width, double height) {
        imageIndex = index;
        end = new CanvasPoint(width, height);
    }

    /** Pictures keep their own look; the canvas attributes do not apply. */
    @Override
    public void setAttributes(DrawingCanvas canvas) {
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(start.x, start.y, end.x * scale, end.y * scale);
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
        List<ImageItem> images = canvas.getView().getImageItems();
        BufferedImage image = imageIndex < images.size() ? images.get(imageIndex).getImage() : null;
        Rectangle2D b = getBounds();
        if (image != null) {
            g2.drawImage(image, (int) b.getX(), (int) b.getY(), (int) b.getWidth(), (int) b.getHeight(), null);
        } else {
            g2.setColor(canvas.getThemeAccentColor());
            g2.draw(b);
        }
    }

    @Override
    public void scale(double sx, double sy, CanvasPoint origin) {
        // A picture keeps its proportions, so it takes the horizontal scale.
        start = new CanvasPoint(origin.x + (start.x - origin.x) * sx, origin.y + (start.y - origin.y) * sx);
        scale *= sx;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
