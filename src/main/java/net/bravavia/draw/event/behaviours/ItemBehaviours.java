package net.bravavia.draw.event.behaviours;

import net.bravavia.draw.ItemId;
import net.bravavia.draw.geom.DrawItem;

/**
 * Per-type mouse handling for canvas items. Implementations may cast the item to their own type;
 * TextItemBehaviour casts to Text.
 */
public interface ItemBehaviours {

    /**
     * Called when the item is selected
     *
     * @param context
     * @param item
     * @param itemid
     * @return
     */
    public boolean selectItem(BehaviourContext context, DrawItem item, ItemId itemid);

    /**
     * Called to activate the item for in-place editing
     *
     * @param context
     * @param item
     * @param itemid
     */
    public void editItem(BehaviourContext context, DrawItem item, ItemId itemid);

    /**
     * Called when the mouse hovers over the item
     *
     * @param context
     * @param item
     */
    public void hoverItem(BehaviourContext context, DrawItem item);

    /**
     * Main purpose is to do something when the mouse is moved when there is an
     * active item
     *
     * @param context
     * @param item
     * @param x
     * @param y
     */
    public void alterItem(BehaviourContext context, DrawItem item, double x, double y);

}
