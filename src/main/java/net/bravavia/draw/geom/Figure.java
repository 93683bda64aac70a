package net.bravavia.draw.geom;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.util.CanvasPoint;
import net.bravavia.draw.util.Spline;

/**
 * A shape drawn with the mouse: its points are worked out from the start and end of the drag for
 * the drawing type, or added one by one for a sketch or polygon, and its path is built from them.
 */
public class Figure extends DrawItem {
    private FigureType type;
    private List<CanvasPoint> points = new ArrayList<>();
    private Path2D.Double path = new Path2D.Double();

    public Figure() {
        this(FigureType.LINE);
    }

    public Figure(FigureType type) {
        this.type = type;
    }

    /**
     * Works out the points of the figure from its start and end for the drawing type. A sketch or
     * polygon starts with no points and gets them from addPoint.
     */
    public void setPoints(DrawingType drawType) {
        double x0 = start.x, y0 = start.y, x1 = end.x, y1 = end.y;
        // The equal-sided types take the larger side of the drag in its direction.
        if (drawType == DrawingType.CIRCLE || drawType == DrawingType.SQUARE || drawType == DrawingType.TRIANGLE
                || drawType == DrawingType.ISOHEX || drawType == DrawingType.ISOGRAM) {
            double side = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            x1 = x0 + Math.copySign(side, x1 - x0);
            y1 = y0 + Math.copySign(side, y1 - y0);
        }
        double left = Math.min(x0, x1), top = Math.min(y0, y1);
        double w = Math.abs(x1 - x0), h = Math.abs(y1 - y0);
        points = new ArrayList<>();
        switch (drawType) {
            case POINT -> points.add(new CanvasPoint(x0, y0));
            case LINE -> add(x0, y0, x1, y1);
            case HORIZONTAL -> add(x0, y0, x1, y0);
            case VERTICAL -> add(x0, y0, x0, y1);
            case CIRCLE, ELLIPSE, SQUARE, RECTANGLE -> add(left, top, left, top + h, left + w, top + h, left + w, top);
            case ISOSCELES -> add(left + w / 2, top, left + w, top + h, left, top + h);
            case TRIANGLE -> {
                // Equilateral: the height is the side times the root of three over two.
                double th = w * Math.sqrt(3) / 2;
                add(left + w / 2, top, left + w, top + th, left, top + th);
            }
            case HEXAGON, ISOHEX -> {
                double sy = drawType == DrawingType.ISOHEX ? Math.sqrt(3) / 2 : 1;
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3;
                    add(left + w / 2 * (1 + Math.cos(a)), top + h / 2 * (1 + sy * Math.sin(a)));
                }
            }
            case PENTAGRAM, ISOGRAM -> {
                // A five-pointed star: outer and inner points by turns, the first at the top.
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    double r = i % 2 == 0 ? 1 : 0.382;
                    add(left + w / 2 * (1 + r * Math.cos(a)), top + h / 2 * (1 + r * Math.sin(a)));
                }
            }
            default -> {
            }
        }
    }

    private void add(double... xy) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            points.add(new CanvasPoint(xy[i], xy[i + 1]));
        }
    }

    public void addPoint(double x, double y) {
        points.add(new CanvasPoint(x, y));
    }

    /**
     * Builds the path from the points: an ellipse in their box for a circle, a smooth curve for a
     * sketch or curve, a closed polygon for the other shapes and a polyline for a line. A vector
     * figure keeps the path it was given.
     */
    public void setPath() {
        if (type == FigureType.VECTOR || points.isEmpty()) {
            return;
        }
        Path2D.Double p = new Path2D.Double();
        if (type == FigureType.CIRCLE) {
            Rectangle2D box = new Rectangle2D.Double(points.get(0).x, points.get(0).y, 0, 0);
            points.forEach(box::add);
            p.append(new Ellipse2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight()), false);
        } else if ((type == FigureType.SKETCH || type == FigureType.CURVE) && points.size() > 2) {
            List<CanvasPoint> controls = Spline.getControlPoints(points);
            p.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 0; i < points.size() - 1; i++) {
                CanvasPoint c1 = controls.get(2 * i), c2 = controls.get(2 * i + 1), q = points.get(i + 1);
                p.curveTo(c1.x, c1.y, c2.x, c2.y, q.x, q.y);
            }
        } else {
            p.moveTo(points.get(0).x, points.get(0).y);
            // A single point gives a line of no length, drawn as a dot by the round cap.
            for (CanvasPoint q : points.size() == 1 ? points : points.subList(1, points.size())) {
                p.lineTo(q.x, q.y);
            }
            if (isClosed()) {
                p.closePath();
            }
        }
        path = p;
    }

    public void setPath(Path2D.Double path) {
        this.path = path;
    }

    public Path2D.Double getPath() {
        return path;
    }

    /**
     * Sets the start and end: for a line its first and last points, for any other figure the
     * corners of the box of its path.
     */
    public void setEndPoints() {
        if (type == FigureType.LINE && !points.isEmpty()) {
            start = new CanvasPoint(points.getFirst().x, points.getFirst().y);
            end = new CanvasPoint(points.getLast().x, points.getLast().y);
        } else {
            Rectangle2D b = path.getBounds2D();
            start = new CanvasPoint(b.getMinX(), b.getMinY());
            end = new CanvasPoint(b.getMaxX(), b.getMaxY());
        }
    }

    /** Whether the figure is a closed shape that is filled. */
    protected boolean isClosed() {
        return type != FigureType.LINE && type != FigureType.SKETCH && type != FigureType.CURVE;
    }

    @Override
    public Rectangle2D getBounds() {
        return path.getBounds2D();
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
        fillAndStroke(g2, path, isClosed());
    }

    /**
     * A point lies on the figure when it lies on its outline, widened for picking, or inside a
     * filled shape.
     */
    @Override
    public boolean contains(double x, double y) {
        Point2D p = toItem(x, y);
        if (isClosed() && transparency > 0 && path.contains(p)) {
            return true;
        }
        float width = stroke instanceof BasicStroke b ? b.getLineWidth() : 1f;
        Shape outline = new BasicStroke(Math.max(width, 6f)).createStrokedShape(path);
        return outline.contains(p);
    }

    @Override
    public void moveTo(double dx, double dy) {
        transform(AffineTransform.getTranslateInstance(dx, dy));
    }

    @Override
    public void scale(double sx, double sy, CanvasPoint origin) {
        AffineTransform at = AffineTransform.getTranslateInstance(origin.x, origin.y);
        at.scale(sx, sy);
        at.translate(-origin.x, -origin.y);
        transform(at);
    }

    private void transform(AffineTransform at) {
        at.transform(start, start);
        at.transform(end, end);
        points.forEach(p -> at.transform(p, p));
        path.transform(at);
    }

    public FigureType getType() {
        return type;
    }

    public void setType(FigureType type) {
        this.type = type;
    }

    public List<CanvasPoint> getPoints() {
        return points;
    }

    public void setPoints(List<CanvasPoint> points) {
        this.points = points;
    }
}
