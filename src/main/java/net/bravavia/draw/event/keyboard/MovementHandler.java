/*
 * Keys act on the canvas's current selection: Shift held switches multi-select on until it is
 * released, Delete or Backspace delete the selection, Escape clears it and leaves rotation mode,
 * and the arrows move or turn each selected item. Each handled press ends with a repaint.
 */
package net.bravavia.draw.event.keyboard;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.geom.DrawItem;

/**
 * Keys while items are selected: the arrows move the selection by one pixel,
 * or one grid step when the grid is on; in rotation mode left and right turn
 * it. Shift held down adds to the selection, Delete and Backspace remove it
 * and Escape clears it.
 */
public class MovementHandler extends KeyboardHandler implements KeyListener {

    public MovementHandler(DrawingCanvas canvas) {
        super(canvas);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        CanvasView view = canvas.getView();
        int key = e.getKeyCode();
        switch (key) {
            case KeyEvent.VK_SHIFT -> canvas.setMultiSelectEnabled(true);
            case KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE -> view.deleteSelectedItem();
            case KeyEvent.VK_ESCAPE -> {
                view.setSelected(-1);
                canvas.setRotationMode(false);
            }
            case KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN -> {
                // With nothing selected the arrows do nothing, and this return also skips the
                // repaint.
                if (!view.hasSelection()) {
                    return;
                }
                for (DrawItem item : view.getSelectedDrawItems()) {
                    move(item, key);
                }
                view.commitSelection();
            }
            // Other keys return before the repaint.
            default -> {
                return;
            }
        }
        canvas.repaint();
    }

    private void move(DrawItem item, int key) {
        // Rotation mode comes before the grid; there up and down change nothing, yet the selection
        // is still committed and repainted.
        if (canvas.isRotationMode()) {
            if (key == KeyEvent.VK_LEFT) {
                canvas.rotateLeft(item);
            } else if (key == KeyEvent.VK_RIGHT) {
                canvas.rotateRight(item);
            }
        } else if (canvas.isGridVisible()) {
            switch (key) {
                case KeyEvent.VK_LEFT -> canvas.snapLeft(item);
                case KeyEvent.VK_RIGHT -> canvas.snapRight(item);
                case KeyEvent.VK_UP -> canvas.snapUp(item);
                // Only the four arrow keys reach move, so the default here means Down.
                default -> canvas.snapDown(item);
            }
        } else {
            switch (key) {
                // moveTo takes an offset, not a position: y grows downward, so Up is (0, -1) and
                // Left shifts one pixel to the left.
                case KeyEvent.VK_LEFT -> item.moveTo(-1, 0);
                case KeyEvent.VK_RIGHT -> item.moveTo(1, 0);
                case KeyEvent.VK_UP -> item.moveTo(0, -1);
                default -> item.moveTo(0, 1);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Pairs with the Shift press in keyPressed, so multi-select lasts only while Shift is
        // held.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            canvas.setMultiSelectEnabled(false);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }
}
