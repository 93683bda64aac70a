package net.bravavia.draw.swing;

import java.awt.BasicStroke;
import java.awt.Stroke;

import org.jhotdraw.geom.DoubleStroke;

import net.bravavia.draw.util.RailwayStroke;

/**
 * Turns the stroke width and line style picked in ToolPanel's combo boxes into the strokes the
 * canvas draws with.
 */
public class Dropper {

    /**
     * Widths of the stroke combo's entries "stroke1" to "stroke9". Entry 3 is 3, the width the
     * canvas starts with.
     */
    private static final float[] WIDTHS = {0.5f, 1f, 2f, 3f, 4f, 6f, 8f, 10f, 12f};

    /**
     * The stroke for width entry strokeId (0 to 8) in the given style ("style1" to "style13").
     * Dash lengths grow with the width. An unknown style gives a solid line.
     */
    public Stroke selectStroke(int strokeId, String style) {
        float w = WIDTHS[strokeId];
        // Thin lines get dashes of at least the length they would have at width 1.
        float d = Math.max(w, 1f);
        return switch (style) {
            case "style2", "style7", "style9" -> dashed(w, new float[] {4 * d, 3 * d});
            case "style3" -> new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    10f, new float[] {0f, 2 * d}, 0f);
            case "style4" -> dashed(w, new float[] {6 * d, 2 * d, d, 2 * d});
            case "style5" -> dashed(w, new float[] {10 * d, 4 * d});
            case "style10" -> new DoubleStroke(2 * d, w);
            case "style11" -> new RailwayStroke(4 * d, w);
            case "style12" -> dashed(w, new float[] {6 * d, 2 * d, d, 2 * d, d, 2 * d});
            case "style13" -> dashed(w, new float[] {d, 2 * d});
            // style1 and the arrow styles style6 and style8
            default -> plain(w);
        };
    }

    /**
     * The solid line of the same width, used where a style's pattern must not show, as on
     * arrow heads.
     */
    public Stroke selectPlainStroke(int strokeId, String style) {
        return plain(WIDTHS[strokeId]);
    }

    private static Stroke plain(float width) {
        return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    private static Stroke dashed(float width, float[] dash) {
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
    }

}
