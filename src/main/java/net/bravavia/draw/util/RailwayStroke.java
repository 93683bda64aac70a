package net.bravavia.draw.util;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;

/**
 * Draws a line as a railway track: two rails of the stroke width, span apart, crossed by sleepers.
 */
public class RailwayStroke implements Stroke {
    private final float span;
    private final float strokeWidth;

    public RailwayStroke(float span, float strokeWidth) {
        this.span = span;
        this.strokeWidth = strokeWidth;
    }

    public float getSpan() {
        return span;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public Shape createStrokedShape(Shape shape) {
        // The rails are the band of the whole track less the band between them.
        Area track = new Area(new BasicStroke(span + strokeWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND).createStrokedShape(shape));
        track.subtract(new Area(new BasicStroke(span - strokeWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND).createStrokedShape(shape)));
        // Sleepers: short dashes across the whole track.
        track.add(new Area(new BasicStroke(span + 2 * strokeWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND, 10f, new float[] {strokeWidth, 3 * span}, 0f)
                .createStrokedShape(shape)));
        return track;
    }
}
