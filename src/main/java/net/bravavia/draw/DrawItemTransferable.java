package net.bravavia.draw;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.bravavia.draw.geom.DrawItem;

/**
 * Carries a DrawItem, or the items of a selection, on the clipboard, by drag and drop, and in
 * sync requests. Each reader gets a copy of its own, made through the drawing file's encoding, so
 * the item it pastes is not the one copied. Java serialisation, as the system clipboard copies
 * an item, writes an item as its DrawItemTransferable and reads it back as the item carried.
 */
public class DrawItemTransferable implements Transferable, Serializable {
    private static final Logger logger = Logger.getLogger(DrawItemTransferable.class.getName());
    private final byte[] data;
    private DataFlavor drawItemFlavor;

    public DrawItemTransferable(DrawItem item) {
        this((Object) item);
    }

    /** Carries the items of a selection, read back as a list. */
    public DrawItemTransferable(List<DrawItem> items) {
        this((Object) new ArrayList<>(items));
    }

    private DrawItemTransferable(Object item) {
        try {
            drawItemFlavor = new DataFlavor(
                    "application/x-java-serialized-object;class=net.bravavia.draw.geom.DrawItem");
        } catch (ClassNotFoundException e) {
            logger.severe("mimeType failed in DrawItemTransferable");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = ShareUtils.createEncoder(out)) {
            encoder.writeObject(item);
        }
        data = out.toByteArray();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {drawItemFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return drawItemFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return readResolve();
    }

    private Object readResolve() {
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(data))) {
            return decoder.readObject();
        }
    }
}
