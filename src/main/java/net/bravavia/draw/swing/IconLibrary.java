/*
 * Shows a grid of 64 bundled SVG icons as buttons and inserts the chosen icon into the canvas.
 * Each button image is rasterized through Batik with the theme accent color as fill. The
 * constructor builds the grid at once, and init must follow to attach the close handler and size
 * the window. Each button carries its file name in its action command. A click hands that name to
 * a background task on the shared executor, which parses the SVG as vector shapes or, in
 * insertSVGAction, rasterizes it into a picture. Both insert paths read and advance the shared
 * shift field to get their offset.
 */
package net.bravavia.draw.swing;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.ImageItem;
import net.bravavia.draw.MainFrame;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.svg.SVGUtils;
import net.bravavia.draw.util.FileUtils;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class IconLibrary extends JFrame implements ActionListener {

    private final MainFrame application;
    /**
     * Looked up once at construction, so raster inserts always go to this view.
     */
    private final CanvasView view;

    /**
     * Runs the insert tasks off the Swing event thread, so parsing and rasterizing don't block the
     * window.
     */
    private final ExecutorService executor;

    private static final Logger logger = Logger.getLogger(IconLibrary.class.getName());


    public IconLibrary(final MainFrame application) {
        super("");

        this.application = application;

        this.view = application.getCanvas().getView();

        executor = Executors.newCachedThreadPool();

        initComponents();
    }

    public void init() {

        // Window listener
        this.addWindowListener(new SymWindow());

        // pack lays out the grid first, and the fixed 512 by 512 size set next replaces the packed
        // size.
        pack();

        // Set window size
        this.setSize(512, 512);
    }


    private void initComponents() {
        // Create layout
        setLayout(new GridLayout(8, 8));

        // The 8 by 8 grid layout set just before matches the 64 names in svgStrings, one cell per
        // button.
        prepareIconLibrary();
    }

    /**
     * Rebuilds the grid after a theme change: the look-and-feel is reapplied, the old buttons are
     * removed from the content pane, and every icon is rasterized again with the current accent
     * color.
     */
    public void redraw() {
        SwingUtilities.updateComponentTreeUI(this);
        this.getRootPane().getContentPane().removeAll();
        prepareIconLibrary();
    }


    private void prepareIconLibrary() {
        // Draw icons in a 8x8 grid
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                try {
                    // Index i * 8 + j walks the list row by row from 0 to 63; for example i = 1, j
                    // = 2 gives 10, cart-flatbed.svg. Button images are 36 high.
                    BufferedImage image = rasterizeSVGResource(svgStrings.get(i * 8 + j), toRGBCode(application.getThemeAccentColor()), 36f);
                    JButton iconButton = new JButton(new ImageIcon(image));

                    // The three-character prefix ia_ is stripped again by substring(3) in the
                    // insert handlers.
                    iconButton.setActionCommand("ia_" + svgStrings.get((i*8+j)));
                    // These buttons use the vector path; insertSVGAction is not attached to them.
                    iconButton.addActionListener(ev -> insertVectorSVGAction(ev));

                    // Not focusable, so clicking an icon doesn't take keyboard focus.
                    iconButton.setFocusable(false);

                    add(iconButton);

                } catch (IOException ex) {
                    // Only a failure around the temporary stylesheet reaches here. It skips this
                    // cell, so the grid fills in order with fewer buttons and later icons move one
                    // cell earlier.
                    logger.log(Level.SEVERE, "Can't fetch resource {0}", svgStrings.get(i * 8 + j));
                }
            }
        }
    }


    /**
     * Offset for the next inserted item. It starts at 20 and grows by 45 per insert, giving 20,
     * 65, 110 and so on until resetShift.
     */
    private double shift = 20;

    public void resetShift() {
        this.shift = 20;
    }


    public void insertVectorSVGAction(ActionEvent ev) {

        // The action command is ia_ plus the file name; for example ia_bed.svg gives bed.svg.
        String filename = (((JButton) ev.getSource()).getActionCommand().substring(3));

        final var svgreader = new SVGUtils(application);

         // shift is read and advanced when the button is clicked, so tasks running at once each
         // take their own place.
         final double offset = shift;
         shift += 45;
         // Returns at once; the parse runs on an executor thread with the offset captured above.
         CompletableFuture.runAsync(() -> svgreader.parseSVG(filename, offset), executor);
    }


    /**
     * Raster path: renders the icon 512 high in the canvas fill color, stores the bitmap with the
     * view, and adds a scaled Picture at (offset, offset) on the event thread.
     */
    public void insertSVGAction(ActionEvent ev) {

        String filename = (((JButton) ev.getSource()).getActionCommand().substring(3));

        final double offset = shift;
        shift += 45;
        CompletableFuture.runAsync(() -> {
                    try {
                        // The fill color is read on the worker thread when the task runs, not at
                        // click time.
                        BufferedImage image = rasterizeSVGResource(filename, toRGBCode(application.getCanvas().getFillColor()), 512f);

                        // create new icon
                        Picture picture = new Picture(offset, offset);

                        ImageItem item = new ImageItem(image);
                        item.setFormat(FileUtils.getExtension(filename));

                        // The view keeps the bitmap and returns an index, and the picture refers
                        // to the image only by that index.
                        int index = view.setImageItem(item);

                        double width = image.getWidth();
                        double height = image.getHeight();

                        // Scales the rendered height down to 64. With the 512 height asked for
                        // above, 64 / 512 = 0.125.
                        double scale = 64.0 / height;

                        logger.log(Level.FINEST, "Image relative scale: {0}", scale);

                        picture.setImage(index, width, height);
                        picture.setScale(scale);

                        // Canvas changes are posted back to the Swing event thread, since Swing
                        // components are meant to be touched only there.
                        SwingUtilities.invokeLater(() -> {
                                    view.setNewItem(picture);
                                    view.addItemToCanvas(picture);
                        });

                    } catch (IOException ex) {
                        // Only a temporary stylesheet failure arrives here, and the item is then
                        // not added.
                        logger.log(Level.WARNING, "Can't fetch resource {0}", filename);
                    }
                }, executor);
    }


    /**
     * Resource names under /svg, one per grid cell in row order. The grid loop reads indices 0 to
     * 63, so a shorter list would throw and extra names would never be shown.
     */
    List<String> svgStrings = Arrays.asList(
            "bed.svg", "bridge-water.svg", "bridge.svg", "bullhorn.svg", "bus.svg", "cable-car.svg", "camera.svg", "campground.svg",
            "car-side.svg", "car.svg", "caravan.svg", "cart-flatbed.svg", "cat.svg", "child-dress.svg", "child.svg", "children.svg",
            "circle-exclamation.svg", "circle-h.svg", "circle-info.svg", "city.svg", "compass.svg", "dog.svg", "fish-fins.svg", "gas-pump.svg",
            "gear.svg", "gift.svg", "house.svg", "industry.svg", "landmark.svg", "location-dot.svg", "masks-theater.svg", "motorcycle.svg",
            "mountains.svg", "mug-saucer.svg", "people-line.svg", "people-pulling.svg", "people-roof.svg", "person-biking.svg", "person-digging.svg",
            "person-dress.svg", "person-falling.svg", "person-hiking.svg", "person-shelter.svg", "person-skiing.svg", "person-swimming.svg",
            "person-walking-luggage.svg", "person.svg", "phone-volume.svg", "plane-departure.svg", "plane.svg", "recycle.svg",
            "restroom.svg", "road-barrier.svg", "sailboat.svg", "school.svg", "ship.svg", "square-phone.svg", "tractor.svg",
            "train-subway.svg", "trees.svg", "truck-field.svg", "utensils.svg", "water.svg", "wheelchair.svg");


    /**
     * Renders one bundled SVG to an ARGB image of the given height, with the fill forced by a user
     * stylesheet. Read and transcode errors are logged and give null. Only errors creating,
     * writing or deleting the temporary stylesheet propagate.
     */
    private BufferedImage rasterizeSVGResource(String filename, String fillColor, Float size) throws IOException {

        // A one-slot array lets the anonymous transcoder below hand out its result, because a
        // local variable can't be assigned from inside it.
        final var imagePointer = new BufferedImage[1];
        // Sets fill on the root svg element, which child shapes inherit unless they set their own.
        // fillColor is a #RRGGBB string from toRGBCode.
        String css = "svg {shape-rendering: geometricPrecision;text-rendering:  geometricPrecision;color-rendering: optimizeQuality;image-rendering: optimizeQuality;fill: " + fillColor + ";}";

        // Batik takes a user stylesheet only as a URI, so the CSS is written to a file. Each call
        // creates a new directory and file, and deletes them when done.
        final Path cssFile = Files.createTempFile(
                Files.createTempDirectory("temp-dir"), "batik-default-override-", ".css");
        FileUtils.writeStringToFile(cssFile.toFile(), css);

        TranscodingHints transcoderHints = new TranscodingHints();
        // Parsing is non-validating, and the DOM hints make Batik build an SVG document whose root
        // is svg in the SVG namespace.
        transcoderHints.put(ImageTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE);
        transcoderHints.put(ImageTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation());
        transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg");
        transcoderHints.put(ImageTranscoder.KEY_DOCUMENT_ELEMENT, "svg");
        transcoderHints.put(ImageTranscoder.KEY_USER_STYLESHEET_URI, cssFile.toUri().toString());

        transcoderHints.put(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.TRUE);

        // Only the height is given, so Batik derives the width from the SVG's aspect ratio.
        transcoderHints.put(ImageTranscoder.KEY_HEIGHT, size);

        // The resource is looked up under /svg on the class path, and the stream is closed when
        // the block ends.
        try (InputStream svgStream = getClass().getResourceAsStream("/svg/" + filename)) {

            TranscoderInput input = new TranscoderInput(svgStream);

            // createImage uses ARGB so transparent areas stay transparent. writeImage keeps the
            // image instead of writing it, which is why transcode gets a null output.
            ImageTranscoder transcoder = new ImageTranscoder() {

                @Override
                public BufferedImage createImage(int width, int height) {
                    return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                }

                @Override
                public void writeImage(BufferedImage image, TranscoderOutput out)
                        throws TranscoderException {
                    imagePointer[0] = image;
                }
            };

            transcoder.setTranscodingHints(transcoderHints);
            transcoder.transcode(input, null);


        } catch (TranscoderException ex) {
            logger.log(Level.SEVERE, "Couldn't convert {0}", filename);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Couldn't read SVG image {0}", filename);
        }

        // The stylesheet is needed only while transcoding.
        Files.deleteIfExists(cssFile);
        // The parent is this call's own temporary directory, empty once the file is gone, so it
        // can be removed too.
        Files.deleteIfExists(cssFile.getParent());
        // Still null if transcoding failed or never produced an image.
        return imagePointer[0];
    }


    /**
     * Formats a color as #RRGGBB in uppercase hex and ignores alpha; for example red 255, green
     * 128, blue 0 gives #FF8000.
     */
    public String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        this.setVisible(false); // hide the window
    }


    // ---------------------------------------------------------------- handlers

    /**
     * Windowlistener responsible for window close.
     */
    class SymWindow extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent event) {
            // Closing only hides the frame, so the built grid is kept for the next showing.
            IconLibrary.this.setVisible(false);
        }

    }


}
