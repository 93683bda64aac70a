package net.bravavia.draw.geom;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.util.CanvasPoint;

/**
 * A line or sketch with arrow heads at its end, or at both ends, drawn with a plain stroke.
 */
public class ArrowLine extends Edge {
    private ArrowType arrowType = ArrowType.END;
    private Stroke arrowStroke;

    public ArrowLine() {
    }

    /**
     * Takes the shape and attributes of the figure.
     */
    public ArrowLine(Figure figure) {
        super(figure.getType());
        setStart(figure.getStart());
        setEnd(figure.getEnd());
        setPoints(new ArrayList<>(figure.getPoints()));
        setPath((Path2D.Double) figure.getPath().clone());
        setStroke(figure.getStroke());
        setColor(figure.getColor());
        setFillColor(figure.getFillColor());
        setTransparency(figure.getTransparency());
        arrowStroke = figure.getStroke();
    }

    @Override
    public void setAttributes(DrawingCanvas canvas) {
        super.setAttributes(canvas);
        arrowStroke = canvas.getPlainStroke();
        arrowType = canvas.getArrow();
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
        super.paint(g2, canvas);
        g2.setStroke(arrowStroke);
        g2.setColor(color);
        List<CanvasPoint> ends = getPathPoints();
        if (ends.size() < 2) {
            return;
        }
        if (arrowType != ArrowType.NONE) {
            g2.draw(getArrowHead(ends.get(ends.size() - 2), ends.getLast()));
        }
        if (arrowType == ArrowType.BOTH) {
            g2.draw(getArrowHead(ends.get(1), ends.getFirst()));
        }
    }

    /**
     * The two barbs of a head at tip, pointing away from the point it comes from: each as long
     * as four widths of the line plus six, at 25 degrees to it.
     */
    public Path2D.Double getArrowHead(CanvasPoint from, CanvasPoint tip) {
        double width = arrowStroke instanceof java.awt.BasicStroke b ? b.getLineWidth() : 1;
        double length = 4 * width + 6;
        double a = Math.atan2(tip.y - from.y, tip.x - from.x);
        double spread = Math.toRadians(25);
        Path2D.Double head = new Path2D.Double();
        head.moveTo(tip.x - length * Math.cos(a - spread), tip.y - length * Math.sin(a - spread));
        head.lineTo(tip.x, tip.y);
        head.lineTo(tip.x - length * Math.cos(a + spread), tip.y - length * Math.sin(a + spread));
        return head;
    }

    /** The end points of the path's segments, duplicates left out. */
    private List<CanvasPoint> getPathPoints() {
        List<CanvasPoint> list = new ArrayList<>();
        double[] c = new double[6];
        for (PathIterator it = getPath().getPathIterator(null); !it.isDone(); it.next()) {
            int n = switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> 0;
                case PathIterator.SEG_QUADTO -> 2;
                case PathIterator.SEG_CUBICTO -> 4;
                default -> -1;
            };
            if (n >= 0 && (list.isEmpty() || list.getLast().distance(c[n], c[n + 1]) > 0)) {
                list.add(new CanvasPoint(c[n], c[n + 1]));
            }
        }
        return list;
    }

    public ArrowType getArrowType() {
        return arrowType;
    }

    public void setArrowType(ArrowType arrowType) {
        this.arrowType = arrowType;
    }

    public Stroke getArrowStroke() {
        return arrowStroke;
    }

    public void setArrowStroke(Stroke arrowStroke) {
        this.arrowStroke = arrowStroke;
    }
}
