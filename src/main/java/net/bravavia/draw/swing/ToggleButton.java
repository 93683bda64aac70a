/*
 * Draws a small accent-colored triangle in a toggle button's bottom-right corner and records
 * presses on a 15 by 15 area there. The mouse handler only sets the clicked flag, and callers poll
 * isClicked, which reports a pending corner press once and clears it.
 */
package net.bravavia.draw.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JToggleButton;

import net.bravavia.draw.MainFrame;

public class ToggleButton extends JToggleButton {

    /**
     * Set by MouseHandler on a corner press; in this class only isClicked clears it.
     */
    public boolean clicked;

    private final MainFrame frame;

    private static final long serialVersionUID = 1L;

    private static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");


    public ToggleButton(final MainFrame frame){
        this.frame = frame;
        this.addMouseListener(new MouseHandler());
        this.clicked = false;
    }

    @Override
    public void paintComponent(final Graphics g) {
        int[] xs = {0, 0, 0, 0};
        int[] ys = {0, 0, 0, 0};
        super.paintComponent(g);
        g.setColor(frame.getThemeAccentColor());
        // Uses the laid-out size, the same as MouseHandler, so the marker lines up with its hit
        // area.
        final Dimension size = getSize();
        // For a 40 by 30 button off macOS: right is 35 and bottom is 27, so the triangle is
        // (29,27), (35,27), (35,21), inside the 25 to 40 by 15 to 30 hit area.
        final int right = size.width - 5;
        int bottom;
        // On macOS the marker sits one pixel higher.
        if (MAC_OS_X)
            bottom = size.height - 4;
        else
            bottom = size.height - 3;
        // Small triangle marker in the bottom right corner
        xs[0] = right - 6;
        ys[0] = bottom;
        xs[1] = right;
        ys[1] = bottom;
        xs[2] = right;
        ys[2] = bottom - 6;
        // Filled and then outlined, so the edge pixels are covered as well.
        g.fillPolygon(xs, ys, 3);
        g.drawPolygon(xs, ys, 3);
    }

    @Override
    public boolean isOpaque(){
        // Reported as non-opaque so the parent shows through wherever the look-and-feel leaves the
        // button unpainted.
        return false;
    }

    /**
     * Read-once: a second call after a single press returns false.
     */
    public boolean isClicked() {
        if (this.clicked) {
            this.clicked = false;
            return true;
        }
        return false;
    }


    private class MouseHandler extends MouseAdapter {

        @Override
        public void mousePressed(final MouseEvent e) {
            final int x = e.getX();
            final int y = e.getY();
            final Dimension size = ToggleButton.this.getSize();
            final int top = size.height - 15;
            final int left = size.width - 15;
            // The hit area is the bottom-right 15 by 15 square. A press there still also toggles
            // the button as usual.
            final Rectangle2D.Float  target = new Rectangle2D.Float(left, top, 15, 15);
            if (target.contains(x, y)) {
                ToggleButton.this.clicked = true;
            }
        }
    }

}
