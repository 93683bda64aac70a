/*
 * Embeds an interactive street map in the drawing canvas. It creates a StreetMap item backed by an
 * offscreen image, sizes the shared Mapping instance to that item, and overlays Swing zoom,
 * location and close controls on the canvas. Map connection work runs on a single-thread executor,
 * and each caller waits at most 1500 ms before logging and moving on. On Retina displays, sizes
 * and canvas coordinates are doubled before they reach Mapping. The mapping field is set by
 * initMap, resizeMap or copyMap, and most other methods dereference it, so one of those must run
 * first.
 */
package net.bravavia.draw;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

import net.bravavia.draw.geom.QuitIcon;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.maps.Mapping;
import net.bravavia.draw.util.FileUtils;
import net.bravavia.draw.util.Messages;

import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.OsmMercator;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;

public class  MapController {
    
    private DrawingCanvas canvas;
    private CanvasView view;
    private Mapping mapping;

    protected JSlider zoomSlider;
    protected JButton zoomInButton;
    protected JButton zoomOutButton;
    protected JTextField geoLocation;
    protected JButton quiticon;
    
    /**
     * One worker thread with a queue bounded at 1000, so submitted map tasks run one at a time in
     * submission order; with the default rejection policy a full queue makes submit throw.
     */
    private ExecutorService executor;

    /**
     * Read once at class load from the os.name property; it only picks pixel offsets for the close
     * button and the location field.
     */
    private static final boolean MAC_OS_X = (System.getProperty("os.name").toLowerCase().startsWith("mac os x"));
    private static final Logger logger = Logger.getLogger(MapController.class.getName());

    private MapController() {
    }

    public MapController(DrawingCanvas canvas, CanvasView view) {

        this();
        this.canvas = canvas;
        this.view = view;
        // Core and maximum size are both 1, so the zero keep-alive has no effect unless core
        // threads are allowed to time out.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<Runnable>(1000));
    }

    /**
     * Builds a 900x675 map starting at latitude 50, longitude 9, zoom 4. The image is stored in
     * the view first, because the map keeps only the returned index.
     */
    public void createMap() {
        int width = 900;
        int height = 675;

        StreetMap map = new StreetMap(10, 10);
        BufferedImage image = createCompatibleImage(width, height);
        ImageItem img = new ImageItem(image);
        int index = view.setImageItem(img);
        map.setImage(index, width, height);
        map.setLatitude(50);
        map.setLongitude(9);
        map.setZoom(4);
        view.setNewItem(map);
        view.addItemToCanvas(map);
        // Selects the last stored item, which initMap then reads as the selected draw item.
        int lastIndex = view.getItemStore().size() - 1;
        view.setSelected(lastIndex);
        initMap();
    }

    /**
     * Does nothing unless the view is in mapping mode, and the selected item must then be a
     * StreetMap or the cast fails. The map's end point gives the Mapping size: end (900,675) gives
     * 900x675, or 1800x1350 on Retina.
     */
    public void initMap() {
        if (view.isMapping()) {
            StreetMap map = (StreetMap) view.getSelectedDrawItem();
            mapping = Mapping.getInstance();

            if (FileUtils.isRetina()) {
                mapping.setWidth((int) map.getEnd().getX() * 2);
                mapping.setHeight((int) map.getEnd().getY() * 2);
            } else {
                mapping.setWidth((int) map.getEnd().getX());
                mapping.setHeight((int) map.getEnd().getY());
            }

            Future<Void> future = executor.submit(
                    () -> {
                        mapping.connect(canvas, map);
                        return null;
                    });

            try {
                // A timeout only stops the wait. The future is not cancelled, so connect may still
                // finish later on the worker thread. Errors and interrupts are logged, not
                // rethrown.
                future.get(1500, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Swaps the map's image for one sized to the current end point, resizes Mapping the same way,
     * then reconnects and shifts by diffx, diffy. Both calls sit in one task, so the move always
     * follows the connect.
     */
    public void resizeMap(final StreetMap map, final int diffx, final int diffy) {
        int index = map.getImageIndex();
        BufferedImage image = createCompatibleImage((int)map.getEnd().getX(), (int)map.getEnd().getY());
        view.replaceImage(index, image);
        mapping = Mapping.getInstance();

        if (FileUtils.isRetina()) {
            mapping.setWidth((int) map.getEnd().getX() * 2);
            mapping.setHeight((int) map.getEnd().getY() * 2);
        } else {
            mapping.setWidth((int) map.getEnd().getX());
            mapping.setHeight((int) map.getEnd().getY());
        }

        Future<Void> future = executor.submit(
                () -> {
                    mapping.connect(canvas, map);
                mapping.moveMap(diffx, diffy);
                return null;
        });

        try {
            future.get(1500, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the zoom range from mapping, so it must be set. Controls are placed relative to the
     * map's start corner (left, top).
     */
    public void initializeZoomSlider(final StreetMap map) {
        int left = (int)map.getStart().x;
        int top = (int)map.getStart().y;

        zoomSlider = new JSlider(mapping.getMinZoom(), mapping.getMaxZoom());
        zoomSlider.setOrientation(JSlider.VERTICAL);
        zoomSlider.setBounds(left + 10, top + 10, 30, 150);
        zoomSlider.setOpaque(false);
        zoomSlider.setFocusable(false);
        zoomSlider.setValue(map.getZoom());
            
        // setSlider also passes through here, because JSlider fires a change event whenever its
        // value changes, which zooms the map.
        zoomSlider.addChangeListener((ChangeEvent e) -> {
            setZoom(zoomSlider.getValue());
        });
        canvas.add(zoomSlider);
                
        Image quitimage = new BufferedImage(QuitIcon.getOrigWidth(),QuitIcon.getOrigHeight(),BufferedImage.TYPE_INT_ARGB);             
        QuitIcon.paint((Graphics2D)quitimage.getGraphics());
        ImageIcon imageicon = new ImageIcon(quitimage);
        quiticon = new JButton(imageicon);
        // The close button sits 5 px left of the map's first up point, lowered by 5 px on macOS or
        // 7 px elsewhere.
        quiticon.setBounds((int)map.getUp()[0].x - QuitIcon.getOrigWidth() - 5,
                (int)map.getUp()[0].y + (MAC_OS_X ? 5 : 7),
                QuitIcon.getOrigWidth(),QuitIcon.getOrigHeight());
                quiticon.setOpaque(false);
        quiticon.setContentAreaFilled(false);
        quiticon.setBorderPainted(false);
        quiticon.addActionListener((ActionEvent e) -> {
            canvas.exitMapping();
        });
        canvas.add(quiticon);
        
        geoLocation = new JTextField();
        geoLocation.setFocusable(true);
        geoLocation.setText("");
        if (MAC_OS_X) {
            // The 180 px field ends 7 px (macOS) or 9 px left of the icon edge, leaving a 2 or 4
            // px gap before the close button. The non-Mac branch uses a 30 px height to fit its 15
            // pt font.
            geoLocation.setBounds((int)map.getUp()[0].x-187-QuitIcon.getOrigWidth(),(int)map.getUp()[0].y + 5 ,180,25);
        } else {
            geoLocation.setBounds((int)map.getUp()[0].x-189-QuitIcon.getOrigWidth(),(int)map.getUp()[0].y + 5 ,180,30);
            geoLocation.setFont(geoLocation.getFont().deriveFont(15f));
        }
        canvas.add(geoLocation);
        
        // try to load plus.png and minus.png icons
        int size = 18;
        // If the bundled icon cannot be found or loaded, the exception is caught and a small text
        // button is used instead.
        try {
            ImageIcon icon = new ImageIcon(JMapViewer.class.getResource("/org/openstreetmap/gui/jmapviewer/images/plus.png"));
            zoomInButton = new JButton(icon);
        } catch (Exception e) {
            zoomInButton = new JButton("+");
            zoomInButton.setFont(new Font("Inter", Font.BOLD, 9));
            zoomInButton.setMargin(new Insets(0, 0, 0, 0));
        }
        zoomInButton.setFocusable(false);
        // Both 18 px buttons sit 155 px below the top, at left+4 and left+26, leaving 4 px between
        // them.
        zoomInButton.setBounds(left + 4, top + 155, size, size);
        zoomInButton.addActionListener((ActionEvent e) -> {
            zoomIn();
        });
        canvas.add(zoomInButton);

        try {
            ImageIcon icon = new ImageIcon(JMapViewer.class.getResource("/org/openstreetmap/gui/jmapviewer/images/minus.png"));
            zoomOutButton = new JButton(icon);
        } catch (Exception e) {
            zoomOutButton = new JButton("-");
            zoomOutButton.setFont(new Font("Inter", Font.BOLD, 9));
            zoomOutButton.setMargin(new Insets(0, 0, 0, 0));
        }
        zoomOutButton.setFocusable(false);
        zoomOutButton.setBounds(left + 8 + size, top + 155, size, size);
        zoomOutButton.addActionListener((ActionEvent e) -> {
            zoomOut();
        });
        canvas.add(zoomOutButton);
    }
    
    public void setSlider(int zoom) {
        zoomSlider.setValue(zoom);
    }

    public int getSlider() {
        return zoomSlider.getValue();
    }
    
    public void setSliderRange(int min, int max) {
        zoomSlider.setMinimum(min);
        zoomSlider.setMaximum(max);
    }
    
    /**
     * Removes every child of the canvas, not only the slider: the close button, location field and
     * zoom buttons go too.
     */
    public void removeSlider() {
        canvas.removeAll();
    }
                
    /**
     * Tooltips show the level each button would reach. At the minimum zoom the out button is
     * disabled, and at the maximum the in button is.
     */
    public void zoomChanged(int zoom) {
        zoomSlider.setToolTipText(Messages.format("tooltip.zoomLevel", zoom));
        zoomInButton.setToolTipText(Messages.format("tooltip.zoomTo", zoom+1));
        zoomOutButton.setToolTipText(Messages.format("tooltip.zoomTo", zoom-1));
        zoomOutButton.setEnabled(zoom > mapping.getMinZoom());
        zoomInButton.setEnabled(zoom < mapping.getMaxZoom());
    }
    
    /**
     * Only acts in mapping mode. Coordinates are doubled on Retina, then truncated to int. Output
     * is latitude and longitude with six decimals each, formatted with the default locale.
     */
    public void putLocation(double x, double y) {
        if (view.isMapping()) {
            if (FileUtils.isRetina()) { 
                x = 2 * x; 
                y = 2 * y; 
            }
            ICoordinate loc = mapping.getPosition((int)x,(int)y);
            geoLocation.setText(String.format("%.6f %.6f",loc.getLat(),loc.getLon()));
        }
    }
    
    /**
     * Same conversion as putLocation but without the mapping-mode check.
     */
    public ICoordinate getLocation(double x, double y) {
        if (FileUtils.isRetina()) {
            x = 2 * x;
            y = 2 * y;
        }
        return mapping.getPosition((int)x,(int)y);
    }
    
    public BufferedImage getImage(int index) {
        return view.getImageItems().get(index).getImage();
    }

    /**
     * On Retina the caller's Point is scaled in place, so it holds doubled coordinates after the
     * call.
     */
    public void setZoom(int zoom, Point point) {
        if (FileUtils.isRetina()) { point.setLocation(2*point.x, 2*point.y); }
        mapping.setZoom(zoom,point);
    }

    public void setZoom(int zoom) {
        mapping.setZoom(zoom);
    }

    public int getZoom() {
        return mapping.getZoom();
    }

    public void zoomIn() {
        mapping.zoomIn();
    }
    
    /**
     * Scales the Point in place on Retina, just as setZoom(int, Point) does.
     */
    public void zoomIn(Point point) {
        if (FileUtils.isRetina()) { point.setLocation(2*point.x, 2*point.y); }
        mapping.zoomIn(point);
    }

    public void zoomOut() {
        mapping.zoomOut();
    }
    
    public void moveMap(int diffx, int diffy) {
        mapping.moveMap(diffx, diffy);
    }

    /**
     * Returns the same object it was given. It appends a new timestamped ImageItem and points the
     * item at that last index before Mapping refreshes it.
     */
    public StreetMap copyMap(StreetMap item) {
        view.getImageItems().add(new ImageItem(Instant.now()));
        item.setImageIndex(view.getImageItems().size() - 1);
        mapping = Mapping.getInstance();
        mapping.refresh(item);
        return item;
    }

    /**
     * Creates a translucent image matching the default screen, doubled on Retina: 900x675 becomes
     * 1800x1350.
     */
    public BufferedImage createCompatibleImage(int width, int height) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        GraphicsConfiguration gc = device.getDefaultConfiguration();
        BufferedImage image;

        if (FileUtils.isRetina()) {
            image = gc.createCompatibleImage(width * 2, height * 2, Transparency.TRANSLUCENT);
        } else {
            image = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        }
        return image;
    }
}
