/*
 * Paints canvas overlays with Java2D: the selected item's rotation pivot, the caret or selection
 * highlight of text being edited, and a background grid. The pivot and text methods build
 * transforms that follow the item's angle and vertical flag, and they restore the transform they
 * found. The grid draws in plain canvas coordinates.
 */
package net.bravavia.draw.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.List;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.text.Editor;

public class G2 {

    private G2() {
    }

    /**
     * Draws a small circle with crosshairs at the selected item's rotation centre, turned to the
     * item's angle. The circle is first filled with the background colour, so whatever lies
     * underneath is blanked before the outline is drawn.
     */
    public static void drawRotationPivot(Graphics2D g2, DrawingCanvas canvas) {
        AffineTransform defaultTransform = g2.getTransform();
        CanvasView view = canvas.getView();
        DrawItem item = view.getSelectedDrawItem();
        if (item == null) {
            return;
        }

        // Compute the rotation centre, and set up a transform to place us there.
        CanvasPoint centre = item.rotationCentre();
        AffineTransform transform = new AffineTransform();
        transform.setToTranslation(centre.x, centre.y); // i.e., to centre of item
        // Vertical items add a quarter turn anticlockwise to their angle, so the crosshairs turn
        // with the item as it is shown.
        transform.rotate(item.getAngle() + (item.isVertical() ? -Math.PI / 2 : 0));
        g2.transform(transform);

        // Clear the area around the centre with the canvas background colour.
        g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(canvas.getCanvasBackgroundColor());
        g2.fill(new Ellipse2D.Double(-3, -3, 6, 6));

        // Draw the pivot in the theme accent colour
        g2.setColor(canvas.getThemeAccentColor());
        // Micro-tic mark at location of pivot point.
        g2.draw(new Line2D.Double(0, 0, 0, 0));
        // Circle around the pivot point.
        g2.draw(new Ellipse2D.Double(-3, -3, 6, 6));

        // Add crosshairs
        g2.draw(new Line2D.Double(-6, 0, -3, 0));
        g2.draw(new Line2D.Double(3, 0, 6, 0));
        g2.draw(new Line2D.Double(0, -6, 0, -3));
        g2.draw(new Line2D.Double(0, 3, 0, 6));

        g2.setTransform(defaultTransform); // Restore default graphics.
    }

    /**
     * Draws the text caret, or the selection highlight, for the given text item.
     *
     * @param g2 the graphics context
     * @param canvas the drawing canvas
     * @param item the text item being edited
     */
    public static void highlightText(Graphics2D g2, DrawingCanvas canvas, DrawItem item) {
        double y = 0;
        AffineTransform transform = new AffineTransform();
        AffineTransform defaultTransform = g2.getTransform();

        // Each entry carries a character range, a height and a TextLayout. An empty list makes
        // getFirst throw NoSuchElementException.
        List<Text.TextLayoutInfo> layoutinfo = canvas.getTextLayout(item);

        // Ensure text is transformed to follow screen-rotation of DrawItem
        CanvasPoint centre = item.rotationCentre();

        // The offset (0, ascent) is rotated by the item's angle, plus a further quarter turn when
        // vertical. This puts the first line's baseline origin one ascent below the rotation
        // centre, measured in the item's rotated frame.
        CanvasPoint offset = new CanvasPoint(0.0f, layoutinfo.getFirst().layout.getAscent());
        offset = V2.rot(offset.x, offset.y, item.getAngle());
        if (item.isVertical()) {
            // Vertical text is rotated a further quarter turn anticlockwise.
            offset = V2.rot(offset.x, offset.y, -(Math.PI / 2));
            transform.setToTranslation(centre.x + offset.x, centre.y + offset.y);
            AffineTransform quarterTurn = new AffineTransform();
            quarterTurn.setToRotation(-Math.PI / 2);
            transform.concatenate(quarterTurn);
        } else {
            transform.setToTranslation(centre.x + offset.x, centre.y + offset.y);
        }
        AffineTransform rotation = new AffineTransform();
        rotation.setToRotation(item.getAngle());
        transform.concatenate(rotation);
        g2.transform(transform);
        // Captured after the item transform so that every line can restart from this frame and add
        // only its own y offset.
        AffineTransform textTransform = g2.getTransform();

        // Text `line' heights vary according to the font in use; so the vertical
        // offset is accumulated as each line is rendered.
        Editor editor = canvas.getView().getTextController().getEditor();
        for (int i = 0; i < layoutinfo.size(); i++) {
            Text.TextLayoutInfo info = layoutinfo.get(i);
            // Resetting before each translate keeps offsets from compounding. Without it, each
            // line would also be shifted by the sum of all earlier y values.
            g2.setTransform(textTransform);
            g2.translate(0, y);

            // When start equals end, a bare caret is drawn on one line. Otherwise the range is a
            // selection that may span several lines.
            if (editor.getCaretStart() == editor.getCaretEnd()) {
                final boolean isLast = i == layoutinfo.size() - 1;
                // A caret on a boundary belongs to the later line. With lines starting at 0 and
                // 10, caret 10 fails the first line's test (10 < 10 is false) and is drawn at
                // offset 0 of the second line. Only the last line accepts its own end position.
                int rightBound = isLast ? info.paragraphEnd : layoutinfo.get(i + 1).paragraphStart;
                boolean inRange = isLast ? (editor.getCaretStart() >= info.paragraphStart && editor.getCaretStart() <= rightBound)
                        : (editor.getCaretStart() >= info.paragraphStart && editor.getCaretStart() < rightBound);
                if (inRange) {
                    // Clamped to the layout's character count, so a caret beyond it is drawn at
                    // the line end instead of being passed out of range to getCaretShapes.
                    int cp = Math.min(editor.getCaretStart() - info.paragraphStart,
                            info.layout.getCharacterCount());
                    // Draw the strong caret at the caret position.
                    Shape[] cursors = info.layout.getCaretShapes(cp);
                    g2.setColor(Color.black);
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.draw(cursors[0]);
                }
            } else {
                // Text-selection highlighting.
                int selStart = editor.getCaretStart();
                int selEnd = editor.getCaretEnd();
                // Only lines that overlap the selection are filled, using line-local offsets
                // clamped to the layout. For example, selection 5 to 15 over a line spanning 10 to
                // 20 with 10 characters highlights local 0 to 5.
                if (selEnd > info.paragraphStart && selStart < info.paragraphEnd) {
                    int localStart = Math.max(0, selStart - info.paragraphStart);
                    int localEnd = Math.min(info.layout.getCharacterCount(), selEnd - info.paragraphStart);
                    Shape textSelection = info.layout.getLogicalHighlightShape(localStart, localEnd);
                    AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
                    g2.setComposite(ac);
                    g2.setColor(new Color(110, 165, 232));
                    g2.fill(textSelection);
                    // Restore full-opacity source-over compositing mode.
                    ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
                    g2.setComposite(ac);
                }
            }
            // Advances by this line's height whether or not anything was drawn, because later
            // lines' positions depend on it.
            y += info.height;
        }
        g2.setTransform(defaultTransform);
    }

    /**
     * Draws a grid of minor and major lines over the canvas, shaded relative
     * to the canvas background colour.
     *
     * @param g2 the graphics context, not {@code null}
     * @param canvas the drawing canvas
     */
    public static void drawGridLayout(Graphics2D g2, DrawingCanvas canvas) {
        // Grid spacing is in canvas pixels. With every fifth line major, major lines fall every 50
        // pixels.
        final double minorInterval = 10.0f;
        final double minorIntervalY = 10.0f;
        // Number of minor intervals per major line.
        final int unitSize = 5;

        Color background = canvas.getBackground();
        int rgb = background.getRGB();
        int red = background.getRed();
        int green = background.getGreen();
        int blue = background.getBlue();
        Color minor;
        Color major;

        // For an opaque colour, getRGB is negative with alpha 0xff, so this signed comparison
        // orders by red, then green, then blue. Darker backgrounds are lightened and the rest
        // darkened. For example, (40,40,40) gives minor (47,47,47) and major (54,54,54), while
        // white gives 243 and 210.
        if (rgb < 0xff808080) {
            // Each channel is clamped at 255, or at 0 in the darkening branch, before dividing by
            // 255f for the float Color constructor.
            minor = new Color(((red <= 248 ? red + 7 : 255) / 255f),
                    ((green <= 248 ? green + 7 : 255) / 255f),
                    ((blue <= 248 ? blue + 7 : 255) / 255f),
                    1.0f);
            major = new Color(((red <= 241 ? red + 14 : 255) / 255f),
                    ((green <= 241 ? green + 14 : 255) / 255f),
                    ((blue <= 241 ? blue + 14 : 255) / 255f),
                    1.0f);
        } else {
            minor = new Color(((red >= 12 ? red - 12 : 0) / 255f),
                    ((green >= 12 ? green - 12 : 0) / 255f),
                    ((blue >= 12 ? blue - 12 : 0) / 255f),
                    1.0f);
            major = new Color(((red >= 45 ? red - 45 : 0) / 255f),
                    ((green >= 45 ? green - 45 : 0) / 255f),
                    ((blue >= 45 ? blue - 45 : 0) / 255f),
                    1.0f);
        }

        Dimension bounds = canvas.getSize();
        CanvasPoint origin = new CanvasPoint(0.0f, 0.0f);
        CanvasPoint point = new CanvasPoint();

        g2.setColor(minor);

        // The origin is fixed at 0, so lines run from 0 to one interval past the size. An
        // 800-pixel width gives i from 0 to 81 and vertical lines up to x = 810.
        for (int i = (int) (origin.x / minorInterval),
                max = (int) ((origin.x + bounds.width) / minorInterval) + 1; i <= max; i++) {

            // Index 0 and each multiple of five draw in the major colour, and the others in the
            // minor colour.
            g2.setColor((i % unitSize == 0) ? major : minor);
            point.x = minorInterval * i;
            g2.drawLine((int) point.x, 0, (int) point.x, bounds.height);
        }

        g2.setColor(minor);
        for (int i = (int) (origin.y / minorIntervalY),
                max = (int) ((origin.y + bounds.height) / minorIntervalY) + 1; i <= max; i++) {

            g2.setColor((i % unitSize == 0) ? major : minor);
            point.y = minorIntervalY * i;
            g2.drawLine(0, (int) point.y, bounds.width, (int) point.y);
        }
    }
}
