package net.bravavia.draw.geom;

import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.List;

import net.bravavia.draw.DrawingCanvas;

// PLACEHOLDER: being written (text issue)
public class Text extends DrawItem {
    public static class TextLayoutInfo {
        public TextLayout layout;
        public int paragraphStart;
        public int paragraphEnd;
        public float height;
    }

    public Text() {
    }

    public Text(double x, double y) {
    }

    public List<TextLayoutInfo> getLayout(DrawingCanvas canvas) {
        return List.of();
    }

    public Rectangle2D getAcceptBounds() {
        return getBounds();
    }

    public int getSize() {
        return 0;
    }

    public void setDimensions(DrawingCanvas canvas) {
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(start.x, start.y, end.x, end.y);
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
    }
}
