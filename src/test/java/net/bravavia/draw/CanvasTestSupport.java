/*
 * Gives UI tests a set-up MainFrame and drives its DrawingCanvas with synthetic left-button mouse
 * events. Each batch runs synchronously on the event dispatch thread, so assertions that follow
 * see its effects; find locates components in a container.
 */
package net.bravavia.draw;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Builds the main frame as Gesticulate.main does, and sends mouse events to its canvas.
 */
public final class CanvasTestSupport {

    private CanvasTestSupport() {
    }

    public static MainFrame frame() throws Exception {
        AtomicReference<MainFrame> ref = new AtomicReference<>();
        // The frame is built and set up on the event thread; the AtomicReference carries it back
        // to the calling test thread.
        SwingUtilities.invokeAndWait(() -> {
            MainFrame frame = new MainFrame();
            frame.initializeFrame(new ConfigSetup());
            frame.initializeDocument();
            ref.set(frame);
        });
        return ref.get();
    }

    public static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /** Presses at the first point, drags through the others and releases at the last. */
    public static void drag(DrawingCanvas canvas, int modifiers, int... xy) throws Exception {
        // xy holds x,y pairs and needs at least one pair; a single pair presses and releases at
        // the same point with no drag. Press and release carry click count 1, drags 0.
        onEdt(() -> {
            send(canvas, MouseEvent.MOUSE_PRESSED, modifiers, xy[0], xy[1], 1);
            for (int i = 2; i < xy.length; i += 2) {
                send(canvas, MouseEvent.MOUSE_DRAGGED, modifiers, xy[i], xy[i + 1], 0);
            }
            send(canvas, MouseEvent.MOUSE_RELEASED, modifiers, xy[xy.length - 2], xy[xy.length - 1], 1);
        });
    }

    public static void click(DrawingCanvas canvas, int x, int y, int count) throws Exception {
        drag(canvas, 0, x, y);
        // The CLICKED event goes as a second event-thread task, after the press and release, with
        // the requested count.
        onEdt(() -> send(canvas, MouseEvent.MOUSE_CLICKED, 0, x, y, count));
    }

    private static void send(DrawingCanvas canvas, int id, int modifiers, int x, int y, int count) {
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                modifiers | MouseEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
    }

    /** The first component of the given type inside the container, searched depth first. */
    public static <T extends Component> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            // A matching component is taken before its own children are searched; null comes back
            // when nothing matches.
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container inner ? find(inner, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
