package net.bravavia.draw;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.commons.codec.binary.Base64;
import org.apache.fop.svg.PDFDocumentGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.jhotdraw.geom.DoubleStroke;

import net.bravavia.draw.enums.Media;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.serialise.BasicStrokePersistenceDelegate;
import net.bravavia.draw.serialise.DoubleStrokePersistenceDelegate;
import net.bravavia.draw.serialise.Path2DPersistenceDelegate;
import net.bravavia.draw.serialise.RailwayStrokePersistenceDelegate;
import net.bravavia.draw.util.AwtCanvasFilter;
import net.bravavia.draw.util.Messages;
import net.bravavia.draw.util.RailwayStroke;
import net.bravavia.draw.workers.SVGVectorWorker;

/**
 * The file jobs of the frame: drawings saved and opened, the drawing exported as PDF, SVG and
 * PNG, and pictures and SVG images read onto the canvas.
 * <p>
 * A drawing file (.gst) holds two objects written by {@link #createEncoder(OutputStream)}: the
 * list of items in paint order, then the image list of the view as pairs of format and Base64
 * PNG data, so that a picture's image index points into it.
 */
public class ShareUtils {

    /** Picture file extensions that Insert Picture offers, as the canvas accepts on a drop. */
    private static final Set<String> PICTURE_EXTENSIONS = Set.of("jpg", "jpeg", "png", "gif");

    /** Exports are laid on the page as a print is: offset 20 and scaled to 0.6. */
    private static final float PAGE_OFFSET = 20f;

    private static final float PAGE_SCALE = 0.6f;

    /** An A4 page in points. */
    private static final int A4_WIDTH = 595;

    private static final int A4_HEIGHT = 842;

    private static final Logger logger = Logger.getLogger(ShareUtils.class.getName());

    private final MainFrame frame;

    private final DrawingCanvas canvas;

    /** Offset of the next inserted picture; it grows by 20 so pictures do not stack exactly. */
    private double shift = 20;

    /**
     * Takes the canvas from the frame, so the canvas must exist when this object is built.
     */
    public ShareUtils(MainFrame frame) {
        this.frame = frame;
        this.canvas = frame.getCanvas();
    }

    /**
     * An XMLEncoder for drawings, with the persistence delegates of the strokes and paths that
     * items hold.
     */
    public static XMLEncoder createEncoder(OutputStream out) {
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.setPersistenceDelegate(BasicStroke.class, new BasicStrokePersistenceDelegate());
        encoder.setPersistenceDelegate(DoubleStroke.class, new DoubleStrokePersistenceDelegate());
        encoder.setPersistenceDelegate(Path2D.Double.class, new Path2DPersistenceDelegate());
        encoder.setPersistenceDelegate(RailwayStroke.class, new RailwayStrokePersistenceDelegate());
        return encoder;
    }

    // DRAWINGS

    /**
     * Asks for a drawing to open; null when cancelled.
     */
    public File chooseCanvas() {
        FileDialog dialog = new FileDialog(frame, Messages.get("menu.file.open"), FileDialog.LOAD);
        dialog.setFilenameFilter(new AwtCanvasFilter());
        dialog.setVisible(true);
        return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
    }

    /**
     * Adds the items of the drawing in the file to the canvas, with their images. A file that is
     * not a drawing leaves the canvas as it is and says so in the status line.
     */
    public void readCanvas(File file) {
        Object items = null;
        Object images = null;
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null,
                e -> logger.log(Level.WARNING, "readCanvas: " + e.getMessage()))) {
            items = decoder.readObject();
            images = decoder.readObject();
        } catch (IOException | RuntimeException e) {
            // XMLDecoder throws ArrayIndexOutOfBoundsException when the file holds fewer objects.
            logger.log(Level.WARNING, "Not a drawing: {0}", file);
        }
        if (!(items instanceof List<?> list && list.stream().allMatch(DrawItem.class::isInstance)
                && images instanceof String[][] entries)) {
            frame.setStatus(Messages.format("status.openFailed", file.getName()));
            return;
        }
        CanvasView view = canvas.getView();
        // Pictures of this file point into its own image list, which is added after the images
        // already on the canvas.
        int offset = view.getImageItems().size();
        for (String[] entry : entries) {
            ImageItem image = new ImageItem(decodeImage(entry[1]));
            image.setFormat(entry[0]);
            view.setImageItem(image);
        }
        for (Object item : list) {
            renumberImages((DrawItem) item, offset);
            view.appendItemToCanvas((DrawItem) item);
        }
    }

    /**
     * Writes the drawing, items and images, to the file.
     */
    public void writeCanvas(File file) {
        CanvasView view = canvas.getView();
        List<DrawItem> items = new ArrayList<>(view.getItemStore().getItems());
        List<ImageItem> imageItems = view.getImageItems();
        String[][] images;
        synchronized (imageItems) {
            images = new String[imageItems.size()][];
            for (int i = 0; i < images.length; i++) {
                ImageItem image = imageItems.get(i);
                images[i] = new String[] {image.getFormat(), encodeImage(image.getImage())};
            }
        }
        List<Exception> failures = new ArrayList<>();
        try (XMLEncoder encoder = createEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.setExceptionListener(failures::add);
            encoder.writeObject(items);
            encoder.writeObject(images);
        } catch (IOException e) {
            failures.add(e);
        }
        if (!failures.isEmpty()) {
            failures.forEach(e -> logger.log(Level.WARNING, "writeCanvas: " + e.getMessage(), e));
            frame.setStatus(Messages.format("status.saveFailed", file.getName()));
        }
    }

    /**
     * Save As: asks for a file, writes the drawing to it and makes it the frame's drawing file.
     */
    public void exportCanvas() {
        File file = chooseSaveFile(Messages.get("menu.file.saveAs"), "gst");
        if (file != null) {
            writeCanvas(file);
            frame.setCanvasFile(file);
        }
    }

    // EXPORTS

    public void exportPDF() {
        File file = chooseSaveFile(Messages.get("menu.file.exportPdf"), "pdf");
        if (file != null) {
            exportPDF(file);
        }
    }

    /**
     * Writes the drawing on one A4 page, placed and scaled as it is printed, each item painted as
     * on the canvas.
     */
    public void exportPDF(File file) {
        PDFDocumentGraphics2D g2 = new PDFDocumentGraphics2D(false);
        g2.setGraphicContext(new GraphicContext());
        // At the PDF resolution no scale stands between the items' own transforms and the page.
        g2.setDeviceDPI(PDFDocumentGraphics2D.NORMAL_PDF_RESOLUTION);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            g2.setupDocument(out, A4_WIDTH, A4_HEIGHT);
            g2.translate(PAGE_OFFSET, PAGE_OFFSET);
            g2.scale(PAGE_SCALE, PAGE_SCALE);
            canvas.drawCanvas(g2, Media.PRINT);
            g2.finish();
        } catch (IOException e) {
            exportFailed(file, e);
        }
    }

    public void exportSVG() {
        File file = chooseSaveFile(Messages.get("menu.file.exportSvg"), "svg");
        if (file != null) {
            exportSVG(file);
        }
    }

    /**
     * Writes the drawing as SVG, each item painted as on the canvas.
     */
    public void exportSVG(File file) {
        org.w3c.dom.Document document = GenericDOMImplementation.getDOMImplementation()
                .createDocument("http://www.w3.org/2000/svg", "svg", null);
        SVGGraphics2D g2 = new SVGGraphics2D(document);
        g2.setSVGCanvasSize(canvasSize());
        canvas.drawCanvas(g2, Media.PRINT);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            g2.stream(out, true);
        } catch (IOException e) {
            exportFailed(file, e);
        }
    }

    public void exportPNG() {
        File file = chooseSaveFile(Messages.get("menu.file.exportImage"), "png");
        if (file != null) {
            exportPNG(file);
        }
    }

    /**
     * Writes the canvas as a PNG image of its size, on its background.
     */
    public void exportPNG(File file) {
        try {
            ImageIO.write(renderCanvas(true), "png", file);
        } catch (IOException e) {
            exportFailed(file, e);
        }
    }

    /**
     * The snapshot button: the canvas is written as a PNG, named by the time, to the Pictures
     * folder of the user (or the home folder), off the event thread. The button is off meanwhile.
     */
    public void snapshotPNG() {
        File home = new File(System.getProperty("user.home"));
        File folder = new File(home, "Pictures").isDirectory() ? new File(home, "Pictures") : home;
        String name = "Gesticulate " + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss", Locale.ROOT)) + ".png";
        File file = new File(folder, name);
        BufferedImage image = renderCanvas(true);
        frame.enablePNGButton(false);
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws IOException {
                return ImageIO.write(image, "png", file);
            }

            @Override
            protected void done() {
                frame.enablePNGButton(true);
                try {
                    get();
                    frame.setStatus(Messages.format("status.snapshotSaved", file.getPath()));
                } catch (Exception e) {
                    exportFailed(file, e);
                }
            }
        }.execute();
    }

    // PICTURES AND SVG IMAGES

    /**
     * Insert Picture: asks for image files and puts each on the canvas.
     */
    public void readPictures() {
        List<File> files = getImageFiles();
        if (!files.isEmpty()) {
            readPictures(files);
        }
    }

    /**
     * Puts each image file on the canvas as a picture, scaled to fit the page; the pictures are
     * staggered by 20. A file that is no image is named in the status line.
     */
    public void readPictures(List<File> files) {
        CanvasView view = canvas.getView();
        int loaded = 0;
        String failed = null;
        for (File file : files) {
            BufferedImage image;
            try {
                image = ImageIO.read(file);
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                logger.log(Level.WARNING, "Not a picture: {0}", file);
                failed = file.getName();
                continue;
            }
            ImageItem item = new ImageItem(image);
            item.setFormat(extension(file).toUpperCase(Locale.ROOT));
            int index = view.setImageItem(item);
            double width = image.getWidth();
            double height = image.getHeight();
            Picture picture = new Picture(shift, shift);
            picture.setImage(index, width, height);
            picture.setScale(canvas.fitScale(width, height));
            view.setNewItem(picture);
            view.addItemToCanvas(picture);
            shift += 20;
            loaded++;
        }
        frame.setStatus(failed != null
                ? Messages.format("status.pictureImportFailed", failed)
                : Messages.format("status.picturesLoaded", loaded, files.size()));
    }

    /**
     * Insert SVG Image: asks for SVG files and reads them onto the canvas.
     */
    public void readSVG() {
        List<File> files = chooseFiles(Messages.get("menu.insert.vectorImage"),
                (dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".svg"));
        if (!files.isEmpty()) {
            readSVG(files);
        }
    }

    /**
     * Reads the SVG files onto the canvas, each as a group of figures, in the background.
     */
    public void readSVG(List<File> files) {
        startProgress();
        new SVGVectorWorker(frame, files).execute();
    }

    /**
     * Reads pasted or dropped SVG markup onto the canvas as a group of figures, in the background.
     */
    public void readSVGMarkup(String markup) {
        startProgress();
        new SVGVectorWorker(frame, markup).execute();
    }

    /**
     * Asks for picture files; empty when cancelled.
     */
    public List<File> getImageFiles() {
        return chooseFiles(Messages.get("menu.insert.image"),
                (dir, name) -> PICTURE_EXTENSIONS.contains(extension(new File(name))));
    }

    // HELPERS

    private List<File> chooseFiles(String title, FilenameFilter filter) {
        FileDialog dialog = new FileDialog(frame, title, FileDialog.LOAD);
        dialog.setMultipleMode(true);
        dialog.setFilenameFilter(filter);
        dialog.setVisible(true);
        return List.of(dialog.getFiles());
    }

    /**
     * Asks for a file to write, and gives it the extension when its name lacks it; null when
     * cancelled.
     */
    private File chooseSaveFile(String title, String extension) {
        FileDialog dialog = new FileDialog(frame, title, FileDialog.SAVE);
        dialog.setFile("Untitled." + extension);
        dialog.setVisible(true);
        if (dialog.getFile() == null) {
            return null;
        }
        String name = dialog.getFile();
        if (!extension(new File(name)).equals(extension)) {
            name += "." + extension;
        }
        return new File(dialog.getDirectory(), name);
    }

    /** The lower-cased extension of a file, or the empty string when it has none. */
    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The SVG worker hides the progress bar when it is done. */
    private void startProgress() {
        frame.getProgress().setIndeterminate(true);
        frame.getProgress().setVisible(true);
    }

    private void exportFailed(File file, Exception e) {
        logger.log(Level.WARNING, "Export failed: " + file, e);
        frame.setStatus(Messages.format("status.saveFailed", file.getName()));
    }

    /** The size the canvas is shown at, or its preferred size before it is laid out. */
    private Dimension canvasSize() {
        return canvas.getWidth() > 0 ? canvas.getSize() : canvas.getPreferredSize();
    }

    /**
     * Paints the drawing as the canvas does, without selection marks, on the canvas background
     * or else on a clear one.
     */
    private BufferedImage renderCanvas(boolean background) {
        Dimension size = canvasSize();
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        if (background) {
            g2.setColor(canvas.getBackground());
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        canvas.drawCanvas(g2, Media.PRINT);
        g2.dispose();
        return image;
    }

    /** Base64 PNG data of the image, or null for an image that has been cleared. */
    private static String encodeImage(BufferedImage image) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Image not written", e);
            return null;
        }
        return Base64.encodeBase64String(out.toByteArray());
    }

    private static BufferedImage decodeImage(String data) {
        if (data == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(data)));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Image not read", e);
            return null;
        }
    }

    /**
     * Moves the image indices of the pictures in the item, groups included, by offset.
     */
    private static void renumberImages(DrawItem item, int offset) {
        switch (item) {
            case Picture picture -> picture.setImageIndex(picture.getImageIndex() + offset);
            case Grouped group -> group.getDrawItems().forEach(inner -> renumberImages(inner, offset));
            default -> {
            }
        }
    }
}
