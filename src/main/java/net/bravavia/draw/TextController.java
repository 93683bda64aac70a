package net.bravavia.draw;

import net.bravavia.draw.geom.Text;
import net.bravavia.draw.text.Editor;

// PLACEHOLDER: being written (text issue)
public class TextController {
    private boolean richText;

    public TextController(DrawingCanvas canvas) {
    }

    public boolean isRichText() {
        return richText;
    }

    public void setRichText(boolean richText) {
        this.richText = richText;
    }

    public Editor getEditor() {
        return null;
    }

    public Text initializeItem(Text item) {
        return item;
    }

    public void editItem(Text item) {
    }

    public void editItem(Text item, int caret) {
    }

    public void formatSelectedText(boolean apply, int style) {
    }
}
