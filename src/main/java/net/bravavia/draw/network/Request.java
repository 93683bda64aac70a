/*
 * Carries one network operation: an Operation, an item index and, optionally, a drawing item
 * wrapped in a DrawItemTransferable. The item is unwrapped on read only when the wrapper offers
 * the serialized-object flavor that the constructor builds from mimeType.
 */
package net.bravavia.draw.network;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.logging.Logger;

import net.bravavia.draw.DrawItemTransferable;
import net.bravavia.draw.geom.DrawItem;

public class Request {
    private Operation op;
    private int index;
    private DrawItemTransferable drawitem;

    /**
     * Stays null if the flavor cannot be built from mimeType. In that case hasDrawItemFlavor
     * rejects every flavor and getDrawItem returns null.
     */
    private DataFlavor drawItemFlavor;
    private final String mimeType = "application/x-java-serialized-object;class=net.bravavia.draw.geom.DrawItem";

    private static final Logger logger =
            Logger.getLogger(Request.class.getName());

    /**
     * The item starts unset. Call setDrawItem before getDrawItem, which reads the wrapper without
     * checking it for null.
     */
    public Request(Operation op, int index) {
        try {
            drawItemFlavor = new DataFlavor(mimeType);
        } catch (ClassNotFoundException exc) {
            logger.severe("mimeType failed in Packet serializer.");
        }
        this.op = op;
        this.index = index;
        this.drawitem = null;
    }

    public void setCommand(Operation op) {
        this.op = op;
    }

    public Operation getCommand() {
        return this.op;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public void setDrawItem(DrawItem d) {
        this.drawitem = new DrawItemTransferable(d);
    }

    /**
     * Returns null when the wrapper lacks the flavor, when the data is not a DrawItem, or when the
     * flavor is refused. A found item is passed through moveTo(0, 0) before it is returned.
     */
    public DrawItem getDrawItem() {
        DrawItem w = null;
        if (hasDrawItemFlavor(this.drawitem.getTransferDataFlavors())) {
            try {
                Object o = this.drawitem.getTransferData(this.drawItemFlavor);
                if (o instanceof DrawItem) {
                    w = (DrawItem) o;
                    w.moveTo(0, 0);
                }
            } catch (UnsupportedFlavorException exc) {
                logger.warning("importData: unsupported data flavor");
            }
        }
        return w;
    }

    /**
     * Compares each entry with DataFlavor.equals and stops at the first match; an empty array
     * gives false.
     */
    protected boolean hasDrawItemFlavor(DataFlavor[] flavors) {
        if (this.drawItemFlavor == null) {
            return false;
        }
        for (DataFlavor f : flavors) {
            if (this.drawItemFlavor.equals(f)) {
                return true;
            }
        }
        return false;
    }
}
