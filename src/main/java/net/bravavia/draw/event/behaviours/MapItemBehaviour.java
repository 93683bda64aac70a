package net.bravavia.draw.event.behaviours;

import java.awt.Cursor;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ItemId;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.enums.MouseHandlerType;
import net.bravavia.draw.event.CanvasMouseListener;
import net.bravavia.draw.geom.DrawItem;

/**
 * Mouse handling for StreetMap items: while a map is edited, the pointer over it drags the map.
 */
public class MapItemBehaviour implements ItemBehaviours {

    @Override
    public boolean selectItem(BehaviourContext context, DrawItem item, ItemId itemid) {
        return true;
    }

    /**
     * Starts the editing of the map, as Edit Map does for the selected map.
     */
    @Override
    public void editItem(BehaviourContext context, DrawItem item, ItemId itemid) {
        CanvasView view = context.getView();
        DrawingCanvas canvas = context.getCanvas();
        view.resetSelectedId(itemid);
        canvas.changeHandler(MouseHandlerType.MAP);
        view.setEditing(KeyboardHandlerType.MAP);
        canvas.getMapController().initMap();
    }

    @Override
    public void hoverItem(BehaviourContext context, DrawItem item) {
        CanvasMouseListener listener = context.getListener();
        DrawingCanvas canvas = context.getCanvas();
        if (item.contains(listener.getTempX(), listener.getTempY()) && context.getView().isMapping()) {
            canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));
        } else {
            canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Moves the map under the item by x, y pixels.
     */
    @Override
    public void alterItem(BehaviourContext context, DrawItem item, double x, double y) {
        context.getCanvas().getMapController().moveMap((int) x, (int) y);
    }
}
