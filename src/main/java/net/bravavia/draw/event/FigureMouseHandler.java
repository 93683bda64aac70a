/*
 * Builds figures from mouse gestures on the drawing canvas, reading coordinates from the attached
 * CanvasMouseListener and staging the in-progress figure in the CanvasView. Each drag creates a
 * fresh figure spanning the press point to the current pointer and marks the view as drawing; the
 * release then finalises that staged figure and adds it to the canvas. Clicks create a zero-length
 * figure only for the line, horizontal and vertical types. setListener must run before events
 * arrive, since every handler reads the listener without a null check.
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

/**
 * This class is responsible for the drawing operations
 * in the drawing canvas. The drawing canvas acts as the controller
 * for this class with a reference available to the canvas view.
 */
public class FigureMouseHandler implements EventHandler {
    
    private final DrawingCanvas canvas;
    private final CanvasView view;
    private final FigureFactory figurefactory;
    private CanvasMouseListener listener;

    /**
     * Constructs a new figure mouse handler using the supplied drawing
     * canvas.
     * 
     * @param canvas The canvas to use.
     */
    public FigureMouseHandler(DrawingCanvas canvas) {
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
        // The drawing flag is cleared first either way; nothing is added when no figure was staged
        // or no drawing type is selected.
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
        
    }
    
    @Override
    public void clickEvent() {
        DrawingType drawType = canvas.getDrawType().orElse(DrawingType.POINT);
        // Only line-like types get a click-created figure, with start and end both at the click
        // point, e.g. a click at (40, 25) yields a figure from (40, 25) to (40, 25).
        if (drawType == DrawingType.LINE || 
            drawType == DrawingType.HORIZONTAL || 
            drawType == DrawingType.VERTICAL) {
            Figure item = figurefactory.createFigure(drawType);
            item.setStart(listener.getTempX(), listener.getTempY());
            item.setEnd(listener.getTempX(), listener.getTempY());
            item.setPoints(DrawingType.POINT);
            item.setPath();
            view.setNewItem(item);
            view.addItemToCanvas(item);
        }
    }
    
    @Override
    public void moveEvent() {
        // The cursor is reset to the default on every move, even while drawing.
        canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if (!view.isDrawing()) return;
        canvas.repaint();
    }
    
    @Override
    public void dragEvent() {
        // The staged figure is replaced on every drag event, so its start stays at the point
        // recorded by mousePressed while the end follows the pointer.
        DrawingType drawType = canvas.getDrawType().orElse(DrawingType.POINT);
        Figure item = figurefactory.createFigure(drawType);
        item.setStart(listener.getStartX(), listener.getStartY());
        item.setEnd(listener.getTempX(), listener.getTempY());
        item.setPoints(drawType);
        item.setPath();
        // Line-like figures are wrapped in an ArrowLine only when the canvas arrow setting is END
        // or BOTH; any other setting keeps the plain figure.
        if ((drawType == DrawingType.LINE || drawType == DrawingType.HORIZONTAL || drawType == DrawingType.VERTICAL) && 
                (canvas.getArrow().equals(ArrowType.END) || canvas.getArrow().equals(ArrowType.BOTH))) {
            ArrowLine arrow = new ArrowLine(item);
            arrow.setArrowStroke(canvas.getPlainStroke());
            arrow.setArrowType(canvas.getArrow());
            arrow.setEndPoints();
            item = arrow;
        }
        view.setNewItem(item);
        view.setDrawing(true);
        canvas.repaint();
    }
    
    @Override
    public void enterEvent() {}
    
    @Override
    public void exitEvent() {}
    @Override
    public void wheelEvent() {}
}
