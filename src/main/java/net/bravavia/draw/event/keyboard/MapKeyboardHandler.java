package net.bravavia.draw.event.keyboard;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ItemId;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.maps.Mapping;

/**
 * Keys while a map is edited: the arrows pan the map, Escape cancels the edit. A map inserted in
 * this edit is then removed; a map that was there before gets back its place and zoom.
 */
public class MapKeyboardHandler extends KeyboardHandler implements KeyListener {

    /** Pixels the map moves for one arrow key. */
    private static final int STEP = 64;

    private final CanvasView view;
    /**
     * The item selected when editing began: with Edit Map the map edited, whose place and zoom
     * then are kept; Insert Map selects the map it adds only afterwards.
     */
    private final ItemId edited;
    private double latitude;
    private double longitude;
    private int zoom;

    public MapKeyboardHandler(DrawingCanvas canvas) {
        super(canvas);
        view = canvas.getView();
        edited = view.getSelectedId();
        if (view.getSelectedDrawItem() instanceof StreetMap map) {
            latitude = map.getLatitude();
            longitude = map.getLongitude();
            zoom = map.getZoom();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT -> canvas.getMapController().moveMap(-STEP, 0);
            case KeyEvent.VK_RIGHT -> canvas.getMapController().moveMap(STEP, 0);
            case KeyEvent.VK_UP -> canvas.getMapController().moveMap(0, -STEP);
            case KeyEvent.VK_DOWN -> canvas.getMapController().moveMap(0, STEP);
            case KeyEvent.VK_ESCAPE -> cancel();
            default -> {
                return;
            }
        }
        e.consume();
    }

    /**
     * Cancels the map edit and returns to selection.
     */
    private void cancel() {
        if (view.getSelectedDrawItem() instanceof StreetMap map) {
            if (view.getSelectedId().equals(edited)) {
                map.setLatitude(latitude);
                map.setLongitude(longitude);
                map.setZoom(zoom);
                Mapping.getInstance().refresh(map);
            } else {
                view.deleteSelectedItem();
            }
        }
        canvas.exitMapping();
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
