/*
 * Drives panning and zooming of a StreetMap item through the canvas's map controller. Clicks and
 * wheel turns act only when the selected item is a StreetMap, and convert canvas coordinates into
 * map-local ones by subtracting the item's start or first top point. Drags pan by the pointer
 * difference between consecutive drag events, with lastDragPoint cleared on every press and
 * release so the first drag event of a gesture only records its point. Hovering over a StreetMap
 * delegates to a MapItemBehaviour through the BehaviourContext.
 */
package net.bravavia.draw.event;

import java.awt.Point;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.event.behaviours.BehaviourContext;
import net.bravavia.draw.event.behaviours.MapItemBehaviour;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.util.CanvasPoint;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;

public class MapMouseHandler implements EventHandler {
    
    private final DrawingCanvas canvas;
    private final CanvasView view;
    private CanvasMouseListener listener;
    
    protected BehaviourContext context;
    
    /**
     * Pointer position of the previous drag event, or null before the first drag event of a
     * gesture.
     */
    private Point lastDragPoint;
    
    public MapMouseHandler(DrawingCanvas canvas) {
        this.canvas = canvas;
        this.view = canvas.getView();
        this.context = new BehaviourContext(this, canvas);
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
        this.lastDragPoint = null;
    }
    
    @Override
    public void downEvent() {
        this.lastDragPoint = null;
    }
    
    @Override
    public void clickEvent() {
        if (view.getSelectedDrawItem() instanceof StreetMap item){
            if (listener.doubleClicked()) {
                CanvasPoint st = item.getStart();
                // Double-click zooms in around the pointer relative to the map's start corner,
                // e.g. a click at (250, 180) on a map starting at (50, 30) zooms around (200,
                // 150); each coordinate is truncated to int separately.
                Point p = new Point((int)listener.getTempX() - (int)st.x, (int)listener.getTempY() - (int)st.y);
                canvas.getMapController().zoomIn(p);
            } else if (listener.getRightClick()) {
                // Right-click converts the pointer, offset by the first top point, into a
                // geographic location, stores it with putLocation and logs its latitude and
                // longitude at FINE level.
                ICoordinate loc = canvas.getMapController().getLocation(listener.getTempX() - item.getTop()[0].x, listener.getTempY() - item.getTop()[0].y);
                canvas.getMapController().putLocation(listener.getTempX() - item.getTop()[0].x, listener.getTempY() - item.getTop()[0].y);
                Logger.getLogger(MapMouseHandler.class.getName()).log(Level.FINE, "Geolocation: {0}, {1}", new Object[] { loc.getLat(), loc.getLon() });
            }
        }
    }
    
    @Override
    public void moveEvent() {
        DrawItem item = view.getSelectedDrawItem();
        if (item instanceof StreetMap){
            context.setBehaviour(new MapItemBehaviour());
            context.hover(item);
        }
    }
    
    @Override
    public void dragEvent() {
        Point p = new Point((int)listener.getTempX(), (int)listener.getTempY());
        if (lastDragPoint != null) {
            // The offset is previous minus current, e.g. moving from (100, 100) to (110, 95)
            // passes (-10, 5) to moveMap.
            int diffx = lastDragPoint.x - p.x;
            int diffy = lastDragPoint.y - p.y;
            canvas.getMapController().moveMap(diffx, diffy);
        }
        lastDragPoint = p;
    }
    
    @Override
    public void enterEvent() {}
    
    @Override
    public void exitEvent() {}
    
    @Override
    public void wheelEvent() {
        if (view.getSelectedDrawItem() instanceof StreetMap item){
            CanvasPoint st = item.getStart();
            Point p = new Point((int)listener.getTempX() - (int)st.x, (int)listener.getTempY() - (int)st.y);            
            int wheel = listener.getWheel();
            // The wheel rotation is subtracted from the zoom level, so a rotation of -1 raises the
            // zoom by one around the map-local pointer.
            canvas.getMapController().setZoom(canvas.getMapController().getZoom() - wheel, p);
        }
    }
}
