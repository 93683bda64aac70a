/*
 * Passes select, edit, hover and alter requests from a mouse handler to the item behaviour chosen
 * for the item being acted on. The handler sets the behaviour first, then calls one of the four
 * methods; each forwards this context, through which the behaviour reaches the canvas, its view
 * and the handler's mouse listener.
 */
package net.bravavia.draw.event.behaviours;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ItemId;
import net.bravavia.draw.event.CanvasMouseListener;
import net.bravavia.draw.event.EventHandler;
import net.bravavia.draw.geom.DrawItem;

/**
 * Hands the events of a mouse handler to the behaviour of the kind of item they act on.
 */
public class BehaviourContext {
    private final EventHandler handler;
    private final DrawingCanvas canvas;
    /**
     * Must be set before any of the forwarding methods is called, since each calls it directly.
     */
    private ItemBehaviours behaviour;

    public BehaviourContext(EventHandler handler, DrawingCanvas canvas) {
        this.handler = handler;
        this.canvas = canvas;
    }

    public void setBehaviour(ItemBehaviours behaviour) {
        this.behaviour = behaviour;
    }

    public CanvasMouseListener getListener() {
        // Read from the handler on each call, so a listener replaced later is still the one
        // returned.
        return handler.getListener();
    }

    public DrawingCanvas getCanvas() {
        return canvas;
    }

    public CanvasView getView() {
        return canvas.getView();
    }

    public boolean select(DrawItem item, ItemId itemid) {
        return behaviour.selectItem(this, item, itemid);
    }

    public void edit(DrawItem item, ItemId itemid) {
        behaviour.editItem(this, item, itemid);
    }

    public void hover(DrawItem item) {
        behaviour.hoverItem(this, item);
    }

    public void alter(DrawItem item, double x, double y) {
        behaviour.alterItem(this, item, x, y);
    }
}
