/*
 * Drives map insertion and editing on a real MainFrame through its command dispatch, the canvas
 * key listeners and mouse events, while a local TileServer supplies tiles through the
 * Mapping.TILES_PROPERTY system property. One tile server serves the whole class, and the property
 * is set before any frame exists. Each test gets a fresh frame, built and disposed on the event
 * thread. Every step is pushed onto the event thread with invokeAndWait, so assertions run only
 * after the step has finished. Tile loading is asynchronous, so tests poll with await until the
 * map's image shows the tint expected for a service.
 */
package net.bravavia.draw;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.maps.MapService;
import net.bravavia.draw.maps.Mapping;
import net.bravavia.draw.tiles.TileServer;

/** Insert Map and Edit Map through the frame's menu commands, with tiles from the stand-in server. */
class MapControllerTest {
    /**
     * Shared by every test in the class: started once in startTiles and stopped once in stopTiles.
     */
    private static TileServer tiles;
    private MainFrame frame;
    private DrawingCanvas canvas;

    @BeforeAll
    static void startTiles() throws Exception {
        tiles = new TileServer(0);
        // Set in BeforeAll, before BeforeEach builds any frame, so the maps in every test take
        // their tiles from this server's base URL.
        System.setProperty(Mapping.TILES_PROPERTY, tiles.getBaseUrl());
    }

    @AfterAll
    static void stopTiles() {
        // Cleared before the server stops, so later test classes in the same JVM do not pick up
        // the URL of a stopped server.
        System.clearProperty(Mapping.TILES_PROPERTY);
        tiles.stop();
    }

    @BeforeEach
    void openFrame() throws Exception {
        // Swing setup runs on the event thread; the fields assigned here are read by the test
        // thread only after invokeAndWait returns, which orders the writes before those reads.
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            frame.initializeFrame(new ConfigSetup());
            frame.initializeDocument();
            canvas = frame.getCanvas();
        });
    }

    @AfterEach
    void closeFrame() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private void command(String name) throws Exception {
        // Hands the named command to actionPerformed as an ActionEvent and waits until it has run,
        // so the next line sees its effects.
        SwingUtilities.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, name)));
    }

    private void key(int code) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Every key listener on the canvas gets a press with the key code and no character,
            // which is what handlers for escape and the arrows look at.
            for (KeyListener l : canvas.getKeyListeners()) {
                l.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // The deadline is 15 seconds away; the condition is polled every 50 ms, and once the
        // deadline passes the test fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
        // An empty invokeAndWait drains events queued before the condition turned true, so the
        // assertions that follow see their effects.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private StreetMap map() {
        // The map is taken to be the first item in the store; the cast fails if any other kind of
        // item comes first.
        return (StreetMap) canvas.getView().getItemStore().getItems().getFirst();
    }

    /** Whether the map's image shows a tile of the service, told by the server's tint for it. */
    private boolean showsTiles(MapService service) {
        BufferedImage image = canvas.getView().getImageItems().get(map().getImageIndex()).getImage();
        // The expected tint is derived from the service: the hashCode of its lower-case name,
        // floorMod 19, is always 0 to 18 even for a negative hash, and dividing by 19 gives a hue
        // in [0, 1). For example, a hash of -5 gives 14 and a hue of 14/19 ≈ 0.737, drawn with
        // saturation 0.18 and brightness 0.97.
        float hue = Math.floorMod(service.name().toLowerCase().hashCode(), 19) / 19f;
        int tint = Color.getHSBColor(hue, 0.18f, 0.97f).getRGB();
        // Only one row, a third of the way down, is sampled, at every seventh pixel from x = 5;
        // one exact match of the packed RGB value is enough.
        for (int x = 5; x < image.getWidth(); x += 7) {
            if (image.getRGB(x, image.getHeight() / 3) == tint) {
                return true;
            }
        }
        return false;
    }

    @Test
    void insertedMapIsAcceptedAsStreetMapWithItsTiles() throws Exception {
        command("InsertMap");
        // Mapping mode starts at once, before any tile has arrived.
        assertTrue(canvas.getView().isMapping());
        await(() -> showsTiles(MapService.STREETMAP));
        // The quit icon accepts the map: mapping ends, the single item stays, the controller's
        // components leave the canvas, and the zoom is still the starting 4.
        SwingUtilities.invokeAndWait(() -> canvas.getMapController().quiticon.doClick());
        assertFalse(canvas.getView().isMapping());
        assertEquals(1, canvas.getView().getItemStore().size());
        assertEquals(0, canvas.getComponentCount());
        assertEquals(4, map().getZoom());
    }

    @Test
    void zoomStaysWithinTheServiceRange() throws Exception {
        command("InsertMap");
        MapController controller = canvas.getMapController();
        Mapping mapping = Mapping.getInstance();
        // A right double click places the location and leaves the zoom.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
                (int) map().getStart().x + 40, (int) map().getStart().y + 40, 2, false, MouseEvent.BUTTON3)));
        assertEquals(4, map().getZoom());
        // On the event thread, as the zoom buttons and the slider call them.
        SwingUtilities.invokeAndWait(controller::zoomIn);
        assertEquals(5, map().getZoom());
        // A zoom one above the service maximum is ignored rather than clamped, so the zoom stays
        // at 5.
        SwingUtilities.invokeAndWait(() -> controller.setZoom(mapping.getMaxZoom() + 1));
        assertEquals(5, controller.getZoom());
        // Eight steps down from 5 reach past the service minimum, and the zoom has to stop there.
        for (int i = 0; i < 8; i++) {
            SwingUtilities.invokeAndWait(controller::zoomOut);
        }
        assertEquals(mapping.getMinZoom(), map().getZoom());
        // The slider is polled rather than read once, which leaves it time to catch up with the
        // zoom.
        await(() -> controller.getSlider() == mapping.getMinZoom());
        assertFalse(controller.zoomOutButton.isEnabled());
    }

    @Test
    void anotherServiceRedrawsTheMapWithItsTiles() throws Exception {
        command("InsertMap");
        await(() -> showsTiles(MapService.STREETMAP));
        // Switching the service to transport redraws the map with tiles in that service's tint,
        // and the canvas records the new source.
        command("OsmTransport");
        await(() -> showsTiles(MapService.TRANSPORT));
        assertEquals(MapService.TRANSPORT, canvas.getMapSource());
    }

    @Test
    void escapeRemovesAnInsertedMap() throws Exception {
        command("InsertMap");
        // Escape during an insertion cancels it and leaves the store empty.
        key(KeyEvent.VK_ESCAPE);
        assertFalse(canvas.getView().isMapping());
        assertEquals(0, canvas.getView().getItemStore().size());
    }

    @Test
    void escapeGivesAnEditedMapBackItsPlace() throws Exception {
        command("InsertMap");
        SwingUtilities.invokeAndWait(() -> canvas.getMapController().quiticon.doClick());
        // The latitude is recorded after the map is accepted, as the place that escape must bring
        // the map back to.
        double latitude = map().getLatitude();
        SwingUtilities.invokeAndWait(() -> canvas.getView().setSelected(0));
        command("EditMap");
        // The up arrow moves the map while editing, so its latitude changes.
        key(KeyEvent.VK_UP);
        assertNotEquals(latitude, map().getLatitude(), 1e-6);
        // Escape while editing keeps the item but brings back the recorded latitude.
        key(KeyEvent.VK_ESCAPE);
        assertEquals(1, canvas.getView().getItemStore().size());
        assertEquals(latitude, map().getLatitude(), 1e-6);
    }

    @Test
    void editMapAfterChoosingAnotherServiceKeepsTheMapsPlace() throws Exception {
        // Two maps are placed; the second is moved north and accepted, and then Bing Maps becomes
        // the source.
        command("InsertMap");
        SwingUtilities.invokeAndWait(() -> canvas.getMapController().quiticon.doClick());
        command("InsertMap");
        key(KeyEvent.VK_UP);
        SwingUtilities.invokeAndWait(() -> canvas.getMapController().quiticon.doClick());
        command("BingMaps");
        double latitude = map().getLatitude();
        // Item 0 is the first, unmoved map; starting to edit it after the service change must
        // leave its latitude and zoom as they were.
        SwingUtilities.invokeAndWait(() -> canvas.getView().setSelected(0));
        command("EditMap");
        assertEquals(latitude, map().getLatitude(), 1e-6);
        assertEquals(4, map().getZoom());
    }
}
