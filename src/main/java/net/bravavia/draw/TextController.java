package net.bravavia.draw;

import java.awt.Font;
import java.util.List;

import net.bravavia.draw.geom.Text;
import net.bravavia.draw.text.ContentEditor;
import net.bravavia.draw.text.Editor;

/**
 * Drives the editing of Text items on one canvas: which item is edited, whether text is plain or
 * rich (styled runs kept through text/Composer and text/Styler), and the end of an edit, where an
 * item left empty is removed.
 */
public class TextController {
    private final DrawingCanvas canvas;
    private final ContentEditor editor;
    private boolean richText;
    /** The item being edited, or null. */
    private Text item;

    public TextController(DrawingCanvas canvas) {
        this.canvas = canvas;
        this.editor = new ContentEditor(canvas);
    }

    public boolean isRichText() {
        return richText;
    }

    /**
     * Plain text keeps one style for the whole item; rich text keeps styled runs.
     */
    public void setRichText(boolean richText) {
        this.richText = richText;
        editor.setRichText(richText);
    }

    public Editor getEditor() {
        return editor;
    }

    /**
     * Starts the edit of a new, empty item.
     */
    public Text initializeItem(Text item) {
        editItem(item, 0);
        return item;
    }

    /**
     * Starts the edit of the item with the caret at its end.
     */
    public void editItem(Text item) {
        editItem(item, item.getText().length());
    }

    /**
     * Starts the edit of the item with the caret at the given position. An item still being edited
     * is finished first.
     */
    public void editItem(Text item, int caret) {
        if (this.item != null && this.item != item) {
            finishEditing();
        }
        this.item = item;
        editor.editText(item);
        editor.setCaretStart(caret);
        editor.setCaretEnd(caret);
    }

    /**
     * Ends the edit: the text is committed to the item and handed on, or the item is removed when
     * it is left empty. The selection is kept as it is.
     */
    public void finishEditing() {
        if (item == null) {
            return;
        }
        Text text = item;
        item = null;
        editor.commitText(text);
        CanvasView view = canvas.getView();
        ItemStore.Snapshot snap = view.getItemStore().snapshot();
        for (ItemId id : snap.order()) {
            if (snap.get(id) == text) {
                List<ItemId> selected = view.getSelectedIds();
                view.setSelectedId(id);
                if (text.getText().isEmpty()) {
                    view.deleteSelectedItem();
                } else {
                    view.commitSelection();
                }
                view.setSelectedId(null);
                for (ItemId other : selected) {
                    if (view.getItemStore().get(other) != null) {
                        view.toggleSelectedId(other);
                    }
                }
                break;
            }
        }
        canvas.repaint();
    }

    /**
     * Turns a style (Font.BOLD, Font.ITALIC or 4 for underline) off when apply is true (the
     * canvas style has it), else on. While a text is edited, rich text styles the selection, or
     * the text typed next; plain text styles the whole item. Otherwise the canvas style is set on
     * the selected items.
     */
    public void formatSelectedText(boolean apply, int style) {
        int fontStyle = apply ? canvas.getFontStyle() & ~style : canvas.getFontStyle() | style;
        if (item == null || !canvas.getView().isEditing()) {
            canvas.updateFontStyle(fontStyle);
            return;
        }
        canvas.setFontStyle(fontStyle);
        if (richText) {
            String name = switch (style) {
                case Font.BOLD -> "b";
                case Font.ITALIC -> "i";
                default -> "u";
            };
            if (apply) {
                editor.removeStyle(name);
            } else {
                editor.createStyle(name);
            }
        } else {
            item.setFontStyle(fontStyle);
            item.setDimensions(canvas);
        }
        canvas.repaint();
    }
}
