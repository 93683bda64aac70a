/*
 * The MappingService of the program, built on JMapViewer. One viewer, never shown, renders the
 * map of the StreetMap item being edited into that item's image; tiles load in the background
 * and each one that arrives redraws the image and repaints the canvas.
 */
package net.bravavia.draw.maps;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ImageItem;
import net.bravavia.draw.MapController;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.util.FileUtils;

import org.openstreetmap.gui.jmapviewer.Coordinate;
import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.MemoryTileCache;
import org.openstreetmap.gui.jmapviewer.Tile;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.OsmTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.TMSTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.TileSourceInfo;

public class Mapping implements MappingService {

    /**
     * A base URL in this system property points every map service at one tile server, which
     * answers {base}/{service}/{z}/{x}/{y}.png; without it the services' own servers are used.
     */
    public static final String TILES_PROPERTY = "gesticulate.tiles";

    private static Mapping instance;

    private final Viewer viewer;
    /** Set while a redraw for arrived tiles is waiting on the event thread. */
    private final AtomicBoolean redrawPending = new AtomicBoolean();
    private DrawingCanvas canvas;
    private StreetMap map;
    private int shownZoom = -1;
    /** Whether the map controls of the item being edited are on the canvas. */
    private volatile boolean controls;

    /**
     * The viewer with its painting opened to the mapping, telling it of every tile that arrives.
     */
    private class Viewer extends JMapViewer {
        Viewer() {
            super(new MemoryTileCache());
            setZoomControlsVisible(false);
        }

        void paintMap(Graphics2D g2) {
            paintComponent(g2);
        }

        @Override
        public void tileLoadingFinished(Tile tile, boolean success) {
            super.tileLoadingFinished(tile, success);
            refresh();
        }
    }

    private Mapping() {
        viewer = new Viewer();
    }

    public static synchronized Mapping getInstance() {
        if (instance == null) {
            instance = new Mapping();
        }
        return instance;
    }

    /**
     * Shows the map item in the viewer at its latitude, longitude and zoom, with the canvas's map
     * service, draws it into the item's image and puts the map controls on the canvas.
     */
    @Override
    public synchronized void connect(DrawingCanvas canvas, StreetMap map) {
        this.canvas = canvas;
        // Not the item yet: a change of tile source would give it the place the viewer has now.
        this.map = null;
        controls = false;
        setTileSource(getMapService(canvas.getMapSource()));
        this.map = map;
        viewer.setDisplayPosition(new Coordinate(map.getLatitude(), map.getLongitude()), map.getZoom());
        shownZoom = viewer.getZoom();
        changed();
        SwingUtilities.invokeLater(() -> {
            MapController controller = canvas.getMapController();
            controller.removeSlider();
            if (canvas.getView().isMapping() && canvas.getView().getSelectedDrawItem() == map) {
                controller.initializeZoomSlider(map);
                controller.zoomChanged(shownZoom);
                controls = true;
                canvas.revalidate();
                canvas.repaint();
            }
        });
    }

    /**
     * Redraws the map into its item's image on the event thread. Calls that come while one is
     * waiting, as when many tiles arrive together, are served by that one.
     */
    @Override
    public void refresh() {
        if (redrawPending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(() -> {
                redrawPending.set(false);
                synchronized (this) {
                    render();
                }
            });
        }
    }

    /**
     * Draws the map item, as one pasted, afresh into its own image at its latitude, longitude and
     * zoom; tiles still loading redraw it when they arrive.
     */
    public synchronized void refresh(StreetMap item) {
        if (canvas == null) {
            return;
        }
        map = null;
        int scale = FileUtils.isRetina() ? 2 : 1;
        viewer.setSize((int) item.getEnd().getX() * scale, (int) item.getEnd().getY() * scale);
        setTileSource(getMapService(canvas.getMapSource()));
        map = item;
        viewer.setDisplayPosition(new Coordinate(item.getLatitude(), item.getLongitude()), item.getZoom());
        render();
    }

    /**
     * The tile source of the map service: the service's own tile server, or with the
     * gesticulate.tiles property set, the path of the service's name under that base URL.
     */
    @Override
    public TileSource getMapService(MapService mapService) {
        String base = System.getProperty(TILES_PROPERTY);
        String name = mapService.name().toLowerCase(Locale.ROOT);
        if (base != null && !base.isBlank()) {
            return new TMSTileSource(new TileSourceInfo(name, base.replaceAll("/+$", "") + "/" + name, name));
        }
        return switch (mapService) {
            case STREETMAP -> new OsmTileSource.Mapnik();
            case TRANSPORT -> new OsmTileSource.TransportMap();
            case CYCLEMAP -> new TMSTileSource(new TileSourceInfo("OpenCycleMap", "https://tile.thunderforest.com/cycle", name));
            case LANDSCAPE -> new TMSTileSource(new TileSourceInfo("Landscape", "https://tile.thunderforest.com/landscape", name));
            case OUTDOORS -> new TMSTileSource(new TileSourceInfo("Outdoors", "https://tile.thunderforest.com/outdoors", name));
            case AERIAL -> new BingAerialTileSource();
            case BING -> new BingRoadTileSource();
        };
    }

    /**
     * Bing's road map, whose tiles are named by quadkey.
     */
    private static class BingRoadTileSource extends TMSTileSource {
        BingRoadTileSource() {
            super(new TileSourceInfo("Bing Maps", "https://ecn.t0.tiles.virtualearth.net/tiles", "bing"));
        }

        @Override
        public int getMinZoom() {
            return 1;
        }

        @Override
        public String getTileUrl(int zoom, int tilex, int tiley) throws IOException {
            StringBuilder quadkey = new StringBuilder();
            for (int i = zoom; i > 0; i--) {
                int mask = 1 << (i - 1);
                quadkey.append((char) ('0' + ((tilex & mask) != 0 ? 1 : 0) + ((tiley & mask) != 0 ? 2 : 0)));
            }
            return getBaseUrl() + "/r" + quadkey + ".png?g=1";
        }
    }

    /**
     * Takes the tile source unless one of the same name is in use already.
     */
    @Override
    public synchronized void setTileSource(TileSource source) {
        if (!source.getName().equals(viewer.getTileController().getTileSource().getName())) {
            viewer.setTileSource(source);
            if (map != null) {
                changed();
            }
            if (controls) {
                SwingUtilities.invokeLater(() -> canvas.getMapController().setSliderRange(getMinZoom(), getMaxZoom()));
            }
        }
    }

    @Override
    public void setWidth(double w) {
        viewer.setSize((int) w, viewer.getHeight());
    }

    @Override
    public void setHeight(double h) {
        viewer.setSize(viewer.getWidth(), (int) h);
    }

    public int getMinZoom() {
        return viewer.getTileController().getTileSource().getMinZoom();
    }

    public int getMaxZoom() {
        return viewer.getTileController().getTileSource().getMaxZoom();
    }

    /**
     * The latitude and longitude at a point of the viewer.
     */
    public ICoordinate getPosition(int x, int y) {
        return viewer.getPosition(x, y);
    }

    @Override
    public synchronized void setZoom(int zoom, Point point) {
        viewer.setZoom(zoom, point);
        changed();
    }

    @Override
    public synchronized void setZoom(int zoom) {
        viewer.setZoom(zoom);
        changed();
    }

    @Override
    public int getZoom() {
        return viewer.getZoom();
    }

    @Override
    public synchronized void zoomIn() {
        viewer.zoomIn();
        changed();
    }

    @Override
    public synchronized void zoomIn(Point point) {
        viewer.zoomIn(point);
        changed();
    }

    @Override
    public synchronized void zoomOut() {
        viewer.zoomOut();
        changed();
    }

    /**
     * Moves the map's centre by dx, dy pixels of the viewer.
     */
    @Override
    public synchronized void moveMap(int dx, int dy) {
        viewer.moveMap(dx, dy);
        changed();
    }

    /**
     * Paints the map as the viewer shows it.
     */
    public void paint(Graphics2D g2) {
        viewer.paintMap(g2);
    }

    /**
     * Keeps the item's place and zoom those of the viewer, redraws its image and, when the zoom
     * changed while the map is edited, tells the map controller.
     */
    private void changed() {
        ICoordinate centre = viewer.getPosition();
        map.setLatitude(centre.getLat());
        map.setLongitude(centre.getLon());
        map.setZoom(viewer.getZoom());
        render();
        if (viewer.getZoom() != shownZoom) {
            shownZoom = viewer.getZoom();
            SwingUtilities.invokeLater(() -> {
                // The zoom of now, not of the change: the slider sets the map zoom to its value.
                int zoom = viewer.getZoom();
                MapController controller = canvas.getMapController();
                if (canvas.getView().isMapping() && controls) {
                    controller.setSlider(zoom);
                    controller.zoomChanged(zoom);
                }
            });
        }
    }

    /**
     * Draws the map into the item's image, making the image anew when it is missing or not of the
     * viewer's size, and repaints the canvas.
     */
    private void render() {
        if (map == null || canvas == null) {
            return;
        }
        List<ImageItem> images = canvas.getView().getImageItems();
        if (map.getImageIndex() >= images.size()) {
            return;
        }
        ImageItem item = images.get(map.getImageIndex());
        BufferedImage image = item.getImage();
        if (image == null || image.getWidth() != viewer.getWidth() || image.getHeight() != viewer.getHeight()) {
            image = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_ARGB);
            item.setImage(image);
        }
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setClip(0, 0, image.getWidth(), image.getHeight());
        paint(g2);
        g2.dispose();
        canvas.repaint();
    }
}
