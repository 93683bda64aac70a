/*
 * Creates and edits Text items on the canvas, switching the view between TEXT editing and MOVE
 * mode. A click outside editing creates a Text at the pointer, adds it, selects it and enters TEXT
 * editing. A click while editing, inside the selected Text's accept bounds, commits the edited
 * text, clears the selection, returns to MOVE mode and resets both caret positions to 0. Presses,
 * drags and hovers on a selected item are delegated to a fresh TextItemBehaviour through the
 * shared BehaviourContext.
 */
package net.bravavia.draw.event;

import java.awt.Cursor;
import java.awt.Font;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.event.behaviours.BehaviourContext;
import net.bravavia.draw.event.behaviours.TextItemBehaviour;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Text;

public class TextMouseHandler implements EventHandler {

    private final DrawingCanvas canvas;
    private final CanvasView view;
    private final BehaviourContext context;
    private CanvasMouseListener listener;
    
    public TextMouseHandler(DrawingCanvas canvas) {
        this.canvas = canvas;
        this.view = canvas.getView();
        this.context = new BehaviourContext(this, canvas);
    }
    
    @Override
    public void setListener(CanvasMouseListener listener) {
        this.listener = listener;
    }
    
    @Override
    public CanvasMouseListener getListener() {
        return this.listener;
    }
    
    @Override
    public void upEvent() {}
    
    @Override
    public void downEvent() {
        canvas.requestFocusInWindow();
        // Right-button presses skip selection; only other presses while editing select the Text
        // item under the current selected id.
        if (view.isEditing() && !listener.getRightClick()) {
            DrawItem item = view.getSelectedDrawItem();
            if (item instanceof Text) {
                context.setBehaviour(new TextItemBehaviour());
                context.select(item, view.getSelectedId());
            }
        }
        canvas.repaint();
    }
    
    @Override
    public void clickEvent() {
        if (!view.isEditing()) {
            // With rich text, the font style and the tool panel's formatting buttons are reset to
            // plain before the new item is created.
            if (view.getTextController().isRichText()) {
                canvas.setFontStyle(Font.PLAIN);
                canvas.getToolPanel().resetFormattingButtons();
            }
            Text item = new Text(listener.getTempX(), listener.getTempY());
            item = view.getTextController().initializeItem(item);
            // The value returned by addItemToCanvas becomes the selected id, so the new item is
            // selected before editing starts.
            view.setSelectedId(view.addItemToCanvas(item));
            view.setEditing(KeyboardHandlerType.TEXT);
            
        } else {
            if (view.getSelectedDrawItem() instanceof Text item &&
                 item.getAcceptBounds().contains(listener.getTempX(), listener.getTempY())) {
                // The text is committed and the selected item updated before the selection is
                // cleared with -1 and the mode switched.
                view.getTextController().getEditor().commitText(item);
                view.updateSelectedItem();
                view.setSelected(-1);
                view.setEditing(KeyboardHandlerType.MOVE);
                view.getTextController().getEditor().setCaretStart(0);
                view.getTextController().getEditor().setCaretEnd(0);
            }
        }
    }
    
    @Override
    public void moveEvent() {
        DrawItem item = view.getSelectedDrawItem();
        // Without a selected item the cursor falls back to the default; a selected item that is
        // not a Text leaves the cursor unchanged.
        if (item != null) {
            if (item instanceof Text) {
                context.setBehaviour(new TextItemBehaviour());
                context.hover(item);
            }
        } else {
            canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
    
    @Override
    public void dragEvent() {
        // Drags alter the selected item only while editing, with zero offsets, but the canvas
        // repaints on every drag.
        if (view.isEditing()) {
            DrawItem item = view.getSelectedDrawItem();
            if (item != null) {
                context.setBehaviour(new TextItemBehaviour());
                context.alter(item, 0.0, 0.0);
            }
        }
        canvas.repaint();
    }
    
    @Override
    public void enterEvent() {}
    
    @Override
    public void exitEvent() {}
    
    @Override
    public void wheelEvent() {}

}
