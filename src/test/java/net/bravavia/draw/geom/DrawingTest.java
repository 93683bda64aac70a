/*
 * Tests the drawing tools and figures. The canvas tests read the frame and its canvas from
 * CanvasTestSupport before each test, choose a tool by sending its command to the frame's action
 * handler, drag across the canvas, and read back the newest item from the view's item store. The
 * other tests build figures straight from FigureFactoryImpl. They check sketch smoothing, an XML
 * round trip through the program's own encoder, hit tests after rotation, and the arrow head's
 * shape. Each figure is set up by calling start, end, points and then path.
 */
package net.bravavia.draw.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravavia.draw.CanvasTestSupport;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.MainFrame;
import net.bravavia.draw.ShareUtils;
import net.bravavia.draw.enums.ContainsType;
import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.swing.ToggleButton;
import net.bravavia.draw.util.CanvasPoint;

class DrawingTest {

    private MainFrame frame;
    private DrawingCanvas canvas;

    @BeforeEach
    void setUp() throws Exception {
        frame = CanvasTestSupport.frame();
        canvas = frame.getCanvas();
    }

    /**
     * Returns the item whose id is one less than the store's size, which the tests read as the
     * item this drag just made.
     */
    private DrawItem drawWith(String command, int... xy) throws Exception {
        // The tool switch runs on the Swing event thread, where Swing component calls belong.
        CanvasTestSupport.onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, command)));
        CanvasTestSupport.drag(canvas, 0, xy);
        return canvas.getView().getItemStore().lookupId(canvas.getView().getItemStore().size() - 1);
    }

    @Test
    void eachToolDrawsItsFigureFromTheDrag() throws Exception {
        // A drag from (100,100) to (160,130) spans 60 by 30.
        Rectangle2D square = drawWith("Square", 100, 100, 160, 130).getBounds();
        assertEquals(60, square.getWidth(), 0.01);
        // Without one-to-one the square tool keeps the drag's proportions.
        assertEquals(30, square.getHeight(), 0.01);

        // The drag ends at (80,40), but the horizontal tool keeps the start's y of 10, so the end
        // becomes (80,10).
        DrawItem horizontal = drawWith("Horizontal", 10, 10, 80, 40);
        assertEquals(10, horizontal.getEnd().y, 0.01);
        assertEquals(80, horizontal.getEnd().x, 0.01);

        // The drag box is (200,200) to (240,220). The point (220,220) lies inside the round shape,
        // while (201,201), near the box's corner, lies outside it.
        Figure circle = (Figure) drawWith("Circle", 200, 200, 240, 220);
        assertEquals(FigureType.CIRCLE, circle.getType());
        assertTrue(circle.contains(220, 220));
        assertFalse(circle.contains(201, 201));
        assertEquals(3, canvas.getView().getItemStore().size());
    }

    @Test
    void thePopupCornerOfTheLineButtonIsWhereItIsLaidOut() throws Exception {
        ToggleButton button = CanvasTestSupport.find(frame.getContentPane(), ToggleButton.class);
        CanvasTestSupport.onEdt(() -> {
            button.setSize(60, 60);
            // The press lands 3 pixels in from the bottom-right corner of the 60 by 60 size set
            // just above.
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0,
                    MouseEvent.BUTTON1_DOWN_MASK, 57, 57, 1, false, MouseEvent.BUTTON1));
        });
        assertTrue(button.isClicked());
    }

    @Test
    void sketchIsSmoothedIntoCurves() throws Exception {
        // The test passes if any one segment of the smoothed path is cubic, not only if every
        // segment is.
        Figure sketch = (Figure) drawWith("Sketch", 10, 10, 20, 30, 40, 35, 60, 20, 80, 40);
        assertEquals(FigureType.SKETCH, sketch.getType());
        boolean cubic = false;
        for (PathIterator it = sketch.getPath().getPathIterator(null); !it.isDone(); it.next()) {
            // The array holds six values because a cubic segment fills three coordinate pairs.
            cubic |= it.currentSegment(new double[6]) == PathIterator.SEG_CUBICTO;
        }
        assertTrue(cubic);
    }

    @Test
    void pathSurvivesThePersistenceDelegates() {
        Figure figure = new FigureFactoryImpl().createFigure(DrawingType.PENTAGRAM);
        figure.setStart(10, 10);
        figure.setEnd(90, 70);
        figure.setPoints(DrawingType.PENTAGRAM);
        figure.setPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The program's own encoder writes the figure and a plain XMLDecoder reads it back. Only
        // the bounds and the winding rule are compared, not each segment.
        try (XMLEncoder encoder = ShareUtils.createEncoder(out)) {
            encoder.writeObject(figure);
        }
        Figure read;
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            read = (Figure) decoder.readObject();
        }
        assertEquals(figure.getPath().getBounds2D(), read.getPath().getBounds2D());
        assertEquals(figure.getPath().getWindingRule(), read.getPath().getWindingRule());
    }

    @Test
    void hitTestsFollowTheRotation() {
        Figure square = new FigureFactoryImpl().createFigure(DrawingType.SQUARE);
        square.setStart(0, 0);
        square.setEnd(100, 100);
        square.setPoints(DrawingType.SQUARE);
        square.setPath();
        square.setEndPoints();
        // Before rotation, (100,100) is the bottom-right handle of the 0 to 100 square.
        assertEquals(ContainsType.BR, square.getContainsType(100, 100));
        // The asserts match a 45 degree turn about the centre (50,50). The corners move to about
        // 70.7 from it along the axes, so the top corner is near (50,-20.7) and (50,-15) falls
        // inside.
        square.setAngle(Math.PI / 4);
        // The corner of the unrotated box now lies outside, and the turned corner is inside.
        assertEquals(ContainsType.NONE, square.getContainsType(2, 2));
        assertTrue(square.contains(50, -15));
        assertTrue(square.isInside(new Rectangle2D.Double(-30, -30, 160, 160)));
        // The turned square reaches about 20.7 beyond each side of 0 to 100, so only the larger
        // box holds it.
        assertFalse(square.isInside(new Rectangle2D.Double(0, 0, 100, 100)));
    }

    @Test
    void arrowHeadPointsAlongTheLine() {
        ArrowLine arrow = new ArrowLine();
        Point2D.Double min = new Point2D.Double(Double.MAX_VALUE, Double.MAX_VALUE);
        double maxX = -Double.MAX_VALUE;
        // The line runs along y = 50 from x 0 to 100. The tip should sit at the end point, and the
        // head's other points should fall back toward the start by less than half the line.
        for (PathIterator it = arrow.getArrowHead(new CanvasPoint(0, 50), new CanvasPoint(100, 50))
                .getPathIterator(null); !it.isDone(); it.next()) {
            double[] c = new double[6];
            it.currentSegment(c);
            // Only c[0], the x of each segment's first point, is compared.
            min.x = Math.min(min.x, c[0]);
            maxX = Math.max(maxX, c[0]);
        }
        assertEquals(100, maxX, 0.01);
        assertTrue(min.x < 100 && min.x > 50);
    }
}
