/*
 * Exercises ShareUtils on one MainFrame shared by every test: saving and reopening drawings,
 * rejecting files that are not drawings, exporting to PDF, SVG and PNG, and importing dropped
 * files and SVG. The frame is built once, and the view's document is cleared before each test, so
 * every test starts with an empty item store. Work runs on the event thread, and results are read
 * from the view's item store, its image items and the frame's status text area. Helpers build
 * figures and a fixed three-item drawing, serialize items with ShareUtils' encoder for comparison,
 * and pull the page's content stream out of a PDF.
 */
package net.bravavia.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Edge;
import net.bravavia.draw.geom.Figure;
import net.bravavia.draw.geom.FigureType;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.util.Messages;

class ShareUtilsTest {
    /**
     * Static, so the frame and the objects taken from it live across tests; test order does not
     * matter because each test starts from a cleared document.
     */
    static MainFrame frame;
    static ShareUtils share;
    static CanvasView view;

    /**
     * A fresh directory for each test, which JUnit removes afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void createFrame() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            frame.initializeFrame(new ConfigSetup());
            frame.initializeDocument();
        });
        // Read after invokeAndWait has returned, when the frame is fully set up.
        share = frame.getShare();
        view = frame.getCanvas().getView();
    }

    @BeforeEach
    void clear() throws Exception {
        SwingUtilities.invokeAndWait(view::clearDocument);
    }

    static Figure figure(FigureType type, DrawingType drawType, double x, double y) {
        // A LINE becomes an Edge and every other type a plain Figure; each one spans a box 80 by
        // 50 from (x, y), and the calls after setEnd derive its points, path and end points from
        // that box.
        Figure figure = type == FigureType.LINE ? new Edge(type) : new Figure(type);
        figure.setStart(x, y);
        figure.setEnd(x + 80, y + 50);
        figure.setPoints(drawType);
        figure.setPath();
        figure.setEndPoints();
        return figure;
    }

    /** A drawing of a square, a group of a circle and a line, and a 30 by 20 picture. */
    static void draw() {
        // The drawing has three top-level items in this order: the square, the group and the
        // picture. Tests rely on that order, giving index 0 the dashed stroke and expecting a
        // Picture at index 2.
        view.appendItemToCanvas(figure(FigureType.SQUARE, DrawingType.SQUARE, 10, 10));
        Grouped group = new Grouped();
        group.addDrawItem(figure(FigureType.CIRCLE, DrawingType.CIRCLE, 200, 40));
        group.addDrawItem(figure(FigureType.LINE, DrawingType.LINE, 220, 100));
        view.appendItemToCanvas(group);
        Picture picture = new Picture(300, 300);
        // The image is registered in the view's image list, and setImageItem's result is handed to
        // the picture with its 30 by 20 size; the picture later finds its image again through
        // getImageIndex.
        picture.setImage(view.setImageItem(new ImageItem(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB))), 30, 20);
        view.appendItemToCanvas(picture);
    }

    static String xml(List<DrawItem> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ShareUtils' encoder writes a copy of the list; the resulting XML string is the yardstick
        // for comparing items before and after a round trip.
        try (XMLEncoder encoder = ShareUtils.createEncoder(out)) {
            encoder.writeObject(new ArrayList<>(items));
        }
        return out.toString();
    }

    /** The content stream of the single page, inflated. */
    static String pageContent(String document) throws IOException {
        // The object number comes from the page's /Contents reference; for example, "/Contents 7 0
        // R" leads to a search for "\n7 0 obj". The bytes after that object's "stream" line are
        // inflated, and InflaterInputStream stops at the end of the deflated data, so the
        // endstream text after it is never read.
        Matcher contents = Pattern.compile("/Contents (\\d+) 0 R").matcher(document);
        assertTrue(contents.find());
        // The dictionary is matched as [^>]*, so a nested dictionary inside it would break the
        // match.
        Matcher stream = Pattern.compile("\n" + contents.group(1) + " 0 obj\\s*<<[^>]*>>\\s*stream\r?\n").matcher(document);
        assertTrue(stream.find());
        // ISO-8859-1 maps every byte to one char and back, so binary stream data survives the trip
        // through a String unchanged.
        byte[] data = document.substring(stream.end()).getBytes(StandardCharsets.ISO_8859_1);
        return new String(new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    static String status() {
        // The status is the text of the first JTextArea found in the frame's content pane.
        return CanvasTestSupport.find(frame.getContentPane(), JTextArea.class).getText();
    }

    @Test
    void savedDrawingOpensWithEqualItemsAndImages() throws Exception {
        File file = dir.resolve("drawing.gst").toFile();
        String[] before = new String[1];
        // A stroke 12 wide, dashed 9 on and 3 off, to check that a stroke other than the default
        // survives saving.
        BasicStroke dashed = new BasicStroke(12, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {9, 3}, 0);
        SwingUtilities.invokeAndWait(() -> {
            draw();
            view.getItemStore().getItems().get(0).setStroke(dashed);
            // The XML of the items is captured before saving and compared after reading back.
            before[0] = xml(view.getItemStore().getItems());
            share.writeCanvas(file);
            // Clearing between writing and reading makes sure the items that follow come from the
            // file.
            view.clearDocument();
            share.readCanvas(file);
        });
        List<DrawItem> items = view.getItemStore().getItems();
        assertEquals(3, items.size());
        assertEquals(before[0], xml(items));
        assertEquals(dashed, items.get(0).getStroke());
        Picture picture = assertInstanceOf(Picture.class, items.get(2));
        // The picture's image index must lead to an image with the saved width of 30.
        assertEquals(30, view.getImageItems().get(picture.getImageIndex()).getImage().getWidth());
    }

    @Test
    void fileThatIsNoDrawingLeavesCanvasAndSaysSo() throws Exception {
        File text = dir.resolve("notes.gst").toFile();
        // Two kinds of bad input: plain text, and well-formed encoder XML whose object is a String
        // rather than a list of items.
        Files.writeString(text.toPath(), "not a drawing");
        File bean = dir.resolve("bean.gst").toFile();
        try (XMLEncoder encoder = ShareUtils.createEncoder(new FileOutputStream(bean))) {
            encoder.writeObject("a string");
        }
        // For each file, reading leaves the store empty and the status shows the openFailed
        // message with the file's name.
        for (File file : List.of(text, bean)) {
            SwingUtilities.invokeAndWait(() -> share.readCanvas(file));
            assertEquals(0, view.getItemStore().size());
            assertEquals(Messages.format("status.openFailed", file.getName()), status());
        }
    }

    @Test
    void exportsWriteTheDrawingInEachFormat() throws Exception {
        File pdf = dir.resolve("d.pdf").toFile();
        File svg = dir.resolve("d.svg").toFile();
        File png = dir.resolve("d.png").toFile();
        SwingUtilities.invokeAndWait(() -> {
            draw();
            share.exportPDF(pdf);
            share.exportSVG(svg);
            share.exportPNG(png);
        });
        String document = Files.readString(pdf.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(document.startsWith("%PDF-"));
        // Exactly one page object; the \s after "/Page" keeps "/Pages" from matching.
        assertEquals(1, Pattern.compile("/Type /Page\\s").matcher(document).results().count());
        // The items are vector paths: the square's lines and the circle's curves.
        String content = pageContent(document);
        // "l" and "c" are the PDF line-to and curve-to operators, matched with their leading space
        // and trailing newline so that stray letters do not count.
        assertTrue(content.contains(" l\n") && content.contains(" c\n"), content);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // External DTD loading is switched off, so a DOCTYPE in the SVG needs no network fetch to
        // parse.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // At least three path elements, as many as the drawing has figures.
        assertTrue(factory.newDocumentBuilder().parse(svg).getElementsByTagName("path").getLength() >= 3);
        BufferedImage image = ImageIO.read(png);
        // The PNG takes the canvas's size, not the drawing's bounds.
        assertEquals(frame.getCanvas().getSize(), new Dimension(image.getWidth(), image.getHeight()));
    }

    @Test
    void droppedImageFilesBecomePicturesAndOtherFilesAreNamed() throws Exception {
        File png = dir.resolve("p.png").toFile();
        ImageIO.write(new BufferedImage(40, 25, BufferedImage.TYPE_INT_RGB), "png", png);
        File bad = dir.resolve("bad.jpg").toFile();
        Files.writeString(bad.toPath(), "no image");
        // The transfer offers only the file-list flavour and lists a real 40 by 25 PNG and a text
        // file named as a JPEG.
        Transferable drop = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) {
                return List.of(png, bad);
            }
        };
        // importData reports success even though one of the two files fails.
        SwingUtilities.invokeAndWait(() -> assertTrue(frame.getCanvas().getTransferHandler().importData(frame.getCanvas(), drop)));
        Picture picture = assertInstanceOf(Picture.class, view.getItemStore().getItems().getFirst());
        assertEquals(25, view.getImageItems().get(picture.getImageIndex()).getImage().getHeight());
        assertEquals(1, view.getItemStore().size());
        // Only the good file becomes a Picture, checked by its height of 25; the bad file is named
        // in the status.
        assertEquals(Messages.format("status.pictureImportFailed", "bad.jpg"), status());
    }

    @Test
    void svgFileImportsAsGroupOfFigures() throws Exception {
        File svg = dir.resolve("v.svg").toFile();
        // The SVG holds a rectangle, a circle whose cx carries a px unit, and a path made of a
        // single arc.
        Files.writeString(svg.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
                + "<rect x='10' y='10' width='50' height='30' fill='red'/><circle cx='70px' cy='70' r='20'/>"
                + "<path d='M50,100 A50,20 90 0,1 50,200' fill='none' stroke='black'/></svg>");
        SwingUtilities.invokeAndWait(() -> share.readSVG(List.of(svg)));
        // The import finishes asynchronously: the store is checked up to 100 times, 100 ms apart,
        // with the event queue drained each time, until an item appears.
        for (int i = 0; i < 100 && view.getItemStore().size() == 0; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // All three shapes arrive as one Grouped item, with the circle at index 1 and the path at
        // index 2.
        Grouped group = assertInstanceOf(Grouped.class, view.getItemStore().getItems().getFirst());
        assertEquals(3, group.getDrawItems().size());
        // The circle's centre has a unit; the arc is half of an upright ellipse, 20 wide.
        assertEquals(60, group.getDrawItems().get(1).getBounds().getMinX(), 0.5);
        // Rotated by 90°, the arc's 50 radius runs upright and exactly spans the 100-long chord
        // from y 100 to 200, so the width is the other radius, 20.
        assertEquals(20, group.getDrawItems().get(2).getBounds().getWidth(), 0.5);
    }
}
