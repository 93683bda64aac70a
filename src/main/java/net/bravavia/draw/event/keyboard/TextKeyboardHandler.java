package net.bravavia.draw.event.keyboard;

import net.bravavia.draw.DrawingCanvas;

// PLACEHOLDER: being written (text issue)
public class TextKeyboardHandler extends KeyboardHandler {
    public TextKeyboardHandler(DrawingCanvas canvas) {
        super(canvas);
    }
}
