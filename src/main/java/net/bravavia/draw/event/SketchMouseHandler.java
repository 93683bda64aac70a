/*
 * Records freehand figures by adding pointer positions to one staged figure. A press creates a
 * figure of the current draw type, POINT if none is selected, seeded with the press point, and
 * marks the view as drawing. Each drag appends the current point and rebuilds the path, and the
 * release finalises the staged figure and adds it to the canvas. Unlike FigureMouseHandler, the
 * same figure grows across drag events instead of being recreated each time.
 */
package net.bravavia.draw.event;

import java.awt.Cursor;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.geom.ArrowLine;
import net.bravavia.draw.geom.ArrowType;
import net.bravavia.draw.geom.Figure;
import net.bravavia.draw.geom.FigureFactory;
import net.bravavia.draw.geom.FigureFactoryImpl;
import net.bravavia.draw.geom.FigureType;

public class SketchMouseHandler implements EventHandler {
    
    private final DrawingCanvas canvas;
    private final CanvasView view;
    private final FigureFactory figurefactory;
    private CanvasMouseListener listener;
    
    public SketchMouseHandler(DrawingCanvas canvas) {
        this.canvas = canvas;
        this.view = canvas.getView();
        this.figurefactory = new FigureFactoryImpl();
    }
    
    @Override
    public void setListener(CanvasMouseListener listener) {
        this.listener = listener;
    }
    
    @Override
    public CanvasMouseListener getListener() {
        return this.listener;
    }
    
    @Override
    public void upEvent() {
        view.setDrawing(false);
        // The drawing flag is cleared before the checks, so a release always ends drawing mode
        // even when nothing gets added.
        if (!view.getNewItem().isPresent() || canvas.getDrawType().isEmpty()) {
            return;
        }
        Figure item = (Figure)view.getNewItem().get();
        item.setEndPoints();
        view.addItemToCanvas(item);
    }
    
    @Override
    public void downEvent() {
        canvas.requestFocusInWindow();
        // Both the figure kind and its point layout fall back to POINT; the seed point is the
        // listener's start point, which mousePressed sets just before calling downEvent.
        Figure item = figurefactory.createFigure(canvas.getDrawType().orElse(DrawingType.POINT));
        item.setPoints(canvas.getDrawType().orElse(DrawingType.POINT));
        item.addPoint(listener.getStartX(), listener.getStartY());
        item.setEndPoints();
        item.setPath();
        view.setNewItem(item);
        view.setDrawing(true);
        canvas.repaint();
    }

    @Override
    public void clickEvent() {}
    
    @Override
    public void moveEvent() {
        canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (!view.isDrawing()) return;
        canvas.repaint();
    }
    
    @Override
    public void dragEvent() {
        // A drag with no staged figure is ignored.
        Figure item = (Figure)view.getNewItem().orElse(null);
        if (item == null) {
            return;
        }
        // The wrap happens at most once per figure because an existing ArrowLine is skipped;
        // polygons never get an arrow, and the arrow setting must be END or BOTH.
        if (!(item instanceof ArrowLine) && (
                canvas.getArrow().equals(ArrowType.END) || 
                canvas.getArrow().equals(ArrowType.BOTH)) && (
                !item.getType().equals(FigureType.POLYGON))) {
            ArrowLine arrow = new ArrowLine(item);
            arrow.setArrowStroke(canvas.getPlainStroke());
            arrow.setArrowType(canvas.getArrow());
            item = arrow;
        }
        // Each drag event adds exactly one point, after which path and end points are recomputed
        // and the figure is staged again.
        item.addPoint(listener.getTempX(), listener.getTempY());
        item.setPath();
        item.setEndPoints();
        view.setNewItem(item);
        canvas.repaint();
    }

    
    @Override
    public void enterEvent() {}
    
    @Override
    public void exitEvent() {}
    @Override
    public void wheelEvent() {}
    
}
