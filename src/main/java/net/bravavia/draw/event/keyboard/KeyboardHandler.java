/*
 * Registers a handler with a drawing canvas as soon as it is constructed, based on which listener
 * interfaces the concrete subclass implements. A key listener is added directly, while an input
 * method listener also switches on input methods for the canvas. remove undoes both steps on the
 * canvas it is given.
 */
package net.bravavia.draw.event.keyboard;

import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;

import net.bravavia.draw.DrawingCanvas;

/**
 * Base class for keyboard handling; instantiating a concrete subclass
 * automatically registers itself with the given {@link DrawingCanvas}.
 */
public abstract class KeyboardHandler {

    protected DrawingCanvas canvas;

    public KeyboardHandler(DrawingCanvas drawingCanvas) {
        canvas = drawingCanvas;
        if (this instanceof KeyListener keyListener) {
            drawingCanvas.addKeyListener(keyListener);
        }

        if (this instanceof InputMethodListener inputMethodListener) {
            drawingCanvas.enableInputMethods(true);
            drawingCanvas.addInputMethodListener(inputMethodListener);
        }
    }

    /**
     * Removal acts on the canvas argument rather than the stored field, so it finds the listeners
     * only when given the canvas this handler was built with.
     */
    public void remove(DrawingCanvas drawingCanvas) {
        if (this instanceof KeyListener keyListener) {
            drawingCanvas.removeKeyListener(keyListener);
        }

        if (this instanceof InputMethodListener inputMethodListener) {
            drawingCanvas.enableInputMethods(false);
            drawingCanvas.removeInputMethodListener(inputMethodListener);
        }
    }
}
