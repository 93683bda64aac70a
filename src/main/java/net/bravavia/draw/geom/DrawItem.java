package net.bravavia.draw.geom;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import net.bravavia.draw.DrawItemTransferable;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.enums.ContainsType;
import net.bravavia.draw.util.CanvasPoint;

/**
 * The base of everything on the canvas. An item has a start and an end point, an angle about its
 * rotation centre, and the stroke, colours and fill transparency it is painted with. Its
 * properties are bean properties, so XMLEncoder can write it.
 */
public abstract class DrawItem implements Serializable {
    /** Half the side of an anchor square. */
    protected static final double ANCHOR = 3;

    protected CanvasPoint start = new CanvasPoint();
    protected CanvasPoint end = new CanvasPoint();
    protected double angle;
    protected boolean vertical;
    protected Stroke stroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    protected Color color = Color.black;
    protected Color fillColor = new Color(51, 102, 255);
    /** The opacity of the fill in percent. */
    protected int transparency = 100;

    /**
     * Java serialisation writes the item in the drawing file's encoding.
     */
    protected Object writeReplace() {
        return new DrawItemTransferable(this);
    }

    /**
     * The box the item takes on the canvas before it is rotated.
     */
    public abstract Rectangle2D getBounds();

    /**
     * Paints the item in the canvas frame, before rotation.
     */
    protected abstract void paint(Graphics2D g2, DrawingCanvas canvas);

    /**
     * Takes the drawing attributes of the canvas for this item.
     */
    public void setAttributes(DrawingCanvas canvas) {
        stroke = canvas.getStroke();
        color = canvas.getStrokeColor();
        fillColor = canvas.getFillColor();
        transparency = canvas.getTransparency();
    }

    /**
     * Paints the item, turned by its angle about its rotation centre.
     */
    public void draw(Graphics2D g2, DrawingCanvas canvas) {
        AffineTransform saved = g2.getTransform();
        Composite composite = g2.getComposite();
        Stroke savedStroke = g2.getStroke();
        g2.transform(getRotation());
        paint(g2, canvas);
        g2.setStroke(savedStroke);
        g2.setComposite(composite);
        g2.setTransform(saved);
    }

    /**
     * Paints the item being drawn with the current attributes of the canvas.
     */
    public void sketch(Graphics2D g2, DrawingCanvas canvas) {
        setAttributes(canvas);
        draw(g2, canvas);
    }

    /**
     * Fills the shape with the fill colour at the item's transparency, then outlines it.
     */
    protected void fillAndStroke(Graphics2D g2, java.awt.Shape shape, boolean filled) {
        if (filled && transparency > 0) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency / 100f));
            g2.setColor(fillColor);
            g2.fill(shape);
            g2.setComposite(AlphaComposite.SrcOver);
        }
        g2.setStroke(stroke);
        g2.setColor(color);
        g2.draw(shape);
    }

    /**
     * Draws the eight anchors of the selected item: its corners and the middles of its sides.
     */
    public void drawAnchors(Graphics2D g2, DrawingCanvas canvas) {
        AffineTransform saved = g2.getTransform();
        g2.transform(getRotation());
        g2.setStroke(new BasicStroke(1f));
        for (CanvasPoint p : getAnchors()) {
            Rectangle2D r = new Rectangle2D.Double(p.x - ANCHOR, p.y - ANCHOR, 2 * ANCHOR, 2 * ANCHOR);
            g2.setColor(canvas.getCanvasBackgroundColor());
            g2.fill(r);
            g2.setColor(canvas.getThemeAccentColor());
            g2.draw(r);
        }
        g2.setTransform(saved);
    }

    /**
     * The anchors in the order of ContainsType: TL, BL, BR, TR, TT, LL, BB, RR.
     */
    public CanvasPoint[] getAnchors() {
        Rectangle2D b = getBounds();
        return new CanvasPoint[] {
            new CanvasPoint(b.getMinX(), b.getMinY()), new CanvasPoint(b.getMinX(), b.getMaxY()),
            new CanvasPoint(b.getMaxX(), b.getMaxY()), new CanvasPoint(b.getMaxX(), b.getMinY()),
            new CanvasPoint(b.getCenterX(), b.getMinY()), new CanvasPoint(b.getMinX(), b.getCenterY()),
            new CanvasPoint(b.getCenterX(), b.getMaxY()), new CanvasPoint(b.getMaxX(), b.getCenterY())
        };
    }

    /**
     * The corners of the unrotated box: top left, bottom left, bottom right, top right.
     */
    public CanvasPoint[] getTop() {
        CanvasPoint[] anchors = getAnchors();
        return new CanvasPoint[] {anchors[0], anchors[1], anchors[2], anchors[3]};
    }

    /**
     * The upper corners of the unrotated box, the right one first.
     */
    public CanvasPoint[] getUp() {
        CanvasPoint[] anchors = getAnchors();
        return new CanvasPoint[] {anchors[3], anchors[0]};
    }

    /**
     * Tells which anchor, if any, lies at the point, else whether the item itself does.
     */
    public ContainsType getContainsType(double x, double y) {
        Point2D p = toItem(x, y);
        CanvasPoint[] anchors = getAnchors();
        for (int i = 0; i < anchors.length; i++) {
            if (Math.abs(p.getX() - anchors[i].x) <= ANCHOR + 1 && Math.abs(p.getY() - anchors[i].y) <= ANCHOR + 1) {
                return ContainsType.values()[i + 1];
            }
        }
        return contains(x, y) ? ContainsType.SHAPE : ContainsType.NONE;
    }

    /**
     * Whether the point of the canvas lies on the item.
     */
    public boolean contains(double x, double y) {
        Point2D p = toItem(x, y);
        return getBounds().contains(p);
    }

    /**
     * Whether the item lies wholly inside the rectangle of the canvas.
     */
    public boolean isInside(Rectangle2D r) {
        return r.contains(getRotation().createTransformedShape(getBounds()).getBounds2D());
    }

    /**
     * Maps a point of the canvas into the unrotated frame of the item.
     */
    protected Point2D toItem(double x, double y) {
        try {
            return getRotation().inverseTransform(new Point2D.Double(x, y), null);
        } catch (NoninvertibleTransformException e) {
            return new Point2D.Double(x, y);
        }
    }

    /**
     * The turn by the item's angle, and a further quarter turn back when vertical, about its
     * rotation centre.
     */
    public AffineTransform getRotation() {
        CanvasPoint centre = rotationCentre();
        return AffineTransform.getRotateInstance(angle + (vertical ? -Math.PI / 2 : 0), centre.x, centre.y);
    }

    public CanvasPoint rotationCentre() {
        Rectangle2D b = getBounds();
        return new CanvasPoint(b.getCenterX(), b.getCenterY());
    }

    /**
     * Moves the item by dx and dy.
     */
    public void moveTo(double dx, double dy) {
        start.translate(dx, dy);
    }

    /**
     * Scales the item by sx and sy about the origin; items that cannot be scaled stay as they are.
     */
    public void scale(double sx, double sy, CanvasPoint origin) {
    }

    public CanvasPoint getStart() {
        return start;
    }

    public void setStart(CanvasPoint start) {
        this.start = start;
    }

    public void setStart(double x, double y) {
        start = new CanvasPoint(x, y);
    }

    public CanvasPoint getEnd() {
        return end;
    }

    public void setEnd(CanvasPoint end) {
        this.end = end;
    }

    public void setEnd(double x, double y) {
        end = new CanvasPoint(x, y);
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }
}
