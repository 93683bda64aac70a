package net.bravavia.draw;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.geom.StreetMap;

/**
 * CanvasItemTransferHandler imports dropped or pasted SVG files, picture files,
 * SVG markup, drawings and images onto the canvas, and exports the selected
 * drawing item for copy or move.
 */
public class CanvasItemTransferHandler extends TransferHandler {

    /**
     * The class parameter ties this flavor to DrawItem. If that class cannot be loaded, the
     * constructor logs a warning and drawItemFlavor stays null.
     */
    String mimeType =
            "application/x-java-serialized-object;class=net.bravavia.draw.geom.DrawItem";

    DataFlavor drawItemFlavor;
    private DrawingCanvas canvas;
    private double shift;
    private static final Logger logger =
            Logger.getLogger(CanvasItemTransferHandler.class.getName());
    
    /**
     * Constructor.
     *
     */
    public CanvasItemTransferHandler() {
        super();
        try {
            drawItemFlavor = new DataFlavor(mimeType);
        } catch (ClassNotFoundException e) {
            logger.warning("mimeType failed in CanvasItemTransferHandler");
        }
        // The first pasted or dropped item is offset by 20 in both directions.
        shift = 20;
    }

    /**
     * Check if a data flavor supported by this class can be imported into
     * the indicated component. The source may or may not be this JComponent.
     * 
     * @param c  the component to receive the transfer
     * @param tf the data formats available
     * @return true if the data can be imported, or false otherwise
     */
    @Override
    public boolean canImport(javax.swing.JComponent c, DataFlavor[] tf) {
        // Any file list or string passes this check before its content is examined. importData can
        // still return false when the files are neither SVG nor pictures, or when the text is not
        // SVG markup.
        for (DataFlavor f : tf) {
            if (DataFlavor.javaFileListFlavor.equals(f)
                    || DataFlavor.stringFlavor.equals(f)) {
                return true; // SVG files, pictures, or SVG markup
            }
        }
        return hasDrawItemFlavor(tf);
    }

    /**
     * Import Transferable content, adding the item as a copy with a shift.
     *
     * @param c  the component to receive the transfer
     * @param t  the data to import
     * @return true if the data were imported, or false otherwise
     * 
     */
    @Override
    public boolean importData(javax.swing.JComponent c, Transferable t) {
        // The canvas is taken from the receiving component on every import. exportDone clears it.
        canvas = (DrawingCanvas) c;
        try {
            switch (classify(t)) {
                case SVG_FILES:     return importSvgFiles(t);
                case PICTURE_FILES: return importPictureFiles(t);
                case SVG_MARKUP:    return importSvgMarkup(t);
                case DRAW_ITEM:     return importDrawItem(t);
                case IMAGE:         return importImage(t);
                case UNSUPPORTED:   return false;
            }
        } catch (UnsupportedFlavorException ufe) {
            logger.warning("importData: unsupported data flavor");
        } catch (java.io.IOException ieo) {
            logger.warning("importData: I/O exception");
        }
        // Reached only after a logged flavor or I/O failure, because every case above returns.
        return false;
    }

    /** The content categories we know how to import. */
    private enum Flavor {
        SVG_FILES, PICTURE_FILES, SVG_MARKUP, DRAW_ITEM, IMAGE, UNSUPPORTED
    }

    /** Picture file extensions accepted on import. */
    private static final Set<String> PICTURE_EXTENSIONS =
            Set.of("jpg", "jpeg", "png", "gif");

    /** Sort the transferable content into one of the {@link Flavor} categories. */
    private Flavor classify(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        // Order decides precedence. A drop holding both SVG and picture files imports only the SVG
        // files. Files are checked before text, and text before a DrawItem.
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            if (!svgFiles(t).isEmpty())     return Flavor.SVG_FILES;
            if (!pictureFiles(t).isEmpty()) return Flavor.PICTURE_FILES;
        }
        // Plain text that is not SVG markup falls through, so it can still match the DrawItem or
        // image checks below.
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)
                && isSvgMarkup((String) t.getTransferData(DataFlavor.stringFlavor))) {
            return Flavor.SVG_MARKUP;
        }
        if (t.isDataFlavorSupported(drawItemFlavor)) return Flavor.DRAW_ITEM;
        // Only pixel data when no files arrived
        if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                && t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            return Flavor.IMAGE;
        }
        return Flavor.UNSUPPORTED;
    }

    /** The dropped files whose extension is in {@code extensions}. */
    private List<File> filesWithExtension(Transferable t, Set<String> extensions)
            throws UnsupportedFlavorException, java.io.IOException {
        List<File> files = (List<File>)
                t.getTransferData(DataFlavor.javaFileListFlavor);
        return files.stream()
                .filter(f -> extensions.contains(extension(f)))
                .toList();
    }

    /** The lower-cased extension of a file, or the empty string when it has none. */
    private String extension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Only the part after the last dot counts. "Photo.JPG" gives "jpg", "map.tar.gz" gives
        // "gz", and "README" gives "", which no extension set contains.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The dropped files whose extension is SVG. */
    private List<File> svgFiles(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        return filesWithExtension(t, Set.of("svg"));
    }

    /** The dropped files whose extension is a picture format we understand. */
    private List<File> pictureFiles(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        return filesWithExtension(t, PICTURE_EXTENSIONS);
    }

    /** Add the dropped SVG files to the canvas. */
    private boolean importSvgFiles(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        // The file list is read from the transferable a second time here; classify has already
        // read it once.
        canvas.getFrame().getShare().readSVG(svgFiles(t));
        logger.fine("SVG file(s) added to canvas");
        return true;
    }

    /** Add the dropped picture files to the canvas. */
    private boolean importPictureFiles(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        canvas.getFrame().getShare().readPictures(pictureFiles(t));
        logger.fine("Picture file(s) added to canvas");
        return true;
    }

    /** Read a string that looks like SVG markup onto the canvas. */
    private boolean importSvgMarkup(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        String text = (String) t.getTransferData(DataFlavor.stringFlavor);
        canvas.getFrame().getShare().readSVGMarkup(text);
        logger.fine("SVG markup added to canvas");
        return true;
    }

    /** Append the drawing, shifted so repeated pastes do not stack exactly. */
    private boolean importDrawItem(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        Object data = t.getTransferData(drawItemFlavor);
        // A selection of several items comes as a list.
        for (Object each : data instanceof List<?> items ? items : List.of(data)) {
            DrawItem item = (DrawItem) each;
            // Each paste moves the items to the current offset. The offset then grows 20 at a time
            // (20, 40, 60, ...) until exportDone resets it.
            item.moveTo(shift, shift);
            // A StreetMap is replaced by the copy from the map controller. Any other item is
            // appended as the deserialized instance itself.
            item = checkDrawings(item);
            canvas.getView().appendItemToCanvas(item);
        }
        shift += 20;
        logger.fine("Item added to canvas");
        return true;
    }

    /** Wrap raw pixel data (a transferred image) in an ImageItem and append it. */
    private boolean importImage(Transferable t)
            throws UnsupportedFlavorException, java.io.IOException {
        Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
        BufferedImage image = toBufferedImage(img);
        Picture picture = new Picture(shift, shift);
        // Register the image with the view
        ImageItem item = new ImageItem(image);
        // The image arrived as raw pixels with no source file, so the item is tagged as PNG.
        item.setFormat("PNG");
        // The returned index is how the Picture refers to this image when setImage is called
        // below.
        int index = canvas.getView().setImageItem(item);
        // Get the dimensions of the sent image
        double width  = image.getWidth();
        double height = image.getHeight();
        // Scale the image relative to the canvas
        double scale = canvas.fitScale(width, height);
        logger.log(Level.FINER, "Image relative scale: {0}", scale);
        picture.setImage(index, width, height);
        picture.setScale(scale);
        canvas.getView().setNewItem(picture);
        canvas.getView().addItemToCanvas(picture);
        shift += 20;
        logger.fine("Item added to canvas");
        return true;
    }

    /**
     * Create a Transferable for the currently selected items.
     * 
     * @param c  the component holding the data to be transfered
     * @return a Transferable object, or null if the Item is undefined
     * 
     */
    @Override
    protected Transferable createTransferable(javax.swing.JComponent c) {
        canvas = (DrawingCanvas) c;
        List<DrawItem> data = canvas.getView().getSelectedDrawItems();
        if (data.isEmpty()) {
            // With no selection, nothing is exported.
            return null;
        } else {
            logger.finer("Item createTransferable");
            return new DrawItemTransferable(data);
        }
    }

    /**
     * Indicate whether the item can be shared by
     * copy and/or move operations.
     * <p>This method is called before a client begins a
     * drag, to determine which operations the underlying
     * component can support.
     * 
     * @param c  the component holding the data to be transfered
     * @return flags indicating the allowed actions
     */
    @Override
    public int getSourceActions(javax.swing.JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Execute a copy and/or move.
     * <p>This method is called after data export to allow the
     * source to execute the removal of items that were
     * moved from the model.
     * 
     * @param c  the component that was the source of the data
     * @param t  the data that was transferred or possibly null if the action is
     * NONE
     * @param action the actual action that was performed
     * 
     */
    @Override
    protected void exportDone(javax.swing.JComponent c, Transferable t, int action) {
        canvas = (DrawingCanvas) c;
        // After a move the selected item is deleted and the next import uses offset 0. After a
        // copy, the offset restarts at 20.
        if (action == MOVE) {
            canvas.getView().deleteSelectedItem();
            logger.fine("Removed selected Item");
            shift = 0;
        } else {
            logger.fine("Copied selected Item");
            shift = 20;
        }
        canvas = null;
        logger.finer("ExportDone");
    }

    /**
     * Verify whether the data of DataFlavors is supported by this Handler.
     *
     * @param flavors  the data formats being checked
     * @return true if certain data are supported, otherwise false
     */
    protected boolean hasDrawItemFlavor(DataFlavor[] flavors) {
        for (DataFlavor f : flavors) {
            // Raw image content also qualifies, which lets pasted pixel data through canImport.
            if (drawItemFlavor.equals(f) || DataFlavor.imageFlavor.equals(f)) {
                return true; // DrawItem or raw pixel content
            }
        }
        return false;
    }

    //Return a StreetMap as a copy
    private DrawItem checkDrawings(DrawItem drawing) {
        DrawItem item;
        if (drawing instanceof StreetMap) {
            StreetMap streetmap = (StreetMap) drawing;
            item = canvas.getMapController().copyMap(streetmap);
        } else {
            item = drawing;
        }
        return item; // Other DrawItems
    }

    /**
     * A string is SVG markup when it begins with an {@code <svg>} element, an SVG
     * doctype, or an XML declaration and contains an {@code <svg>} element.
     */
    private boolean isSvgMarkup(String text) {
        if (text == null) return false;
        // Leading whitespace and letter case are ignored, so "  <SVG ..." counts. An XML
        // declaration qualifies only if "<svg" appears somewhere in the text.
        String head = text.stripLeading().toLowerCase();
        return head.startsWith("<svg")
                || head.startsWith("<!doctype svg")
                || (head.startsWith("<?xml") && head.contains("<svg"));
    }

    /**
     * Return a BufferedImage version of a java.awt.Image. The Image is drawn
     * onto a newly created BufferedImage and the latter one is returned.
     * 
     * @param img the Image to convert
     * @return the converted BufferedImage
     * 
     */
    public BufferedImage toBufferedImage(Image img) {
        Objects.requireNonNull(img, "img");
        // An existing BufferedImage is returned as is, without a copy.
        if (img instanceof BufferedImage bufferedImage) {
            return bufferedImage;
        }

        // The image must already be loaded. getWidth(null) and getHeight(null) return -1 while the
        // size is unknown, and BufferedImage rejects a non-positive size.
        BufferedImage bimage = new BufferedImage(img.getWidth(null), 
                img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        // Draw the image onto the buffered image
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(img, 0, 0, null);
        // Releases the graphics context once the single draw is complete.
        bGr.dispose();
        // Return the buffered image
        return bimage;
    }

}
