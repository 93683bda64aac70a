/*
 * Turns mouse actions on a text item into caret positions in the editor held by the view's text
 * controller. Each handler subtracts the item's first top point from the listener's current mouse
 * position to get item-local coordinates. It then passes them with the canvas's per-line layouts
 * to hitTextLayout, which returns a character index into the whole text. Selecting places a
 * collapsed caret, dragging through alterItem widens it, and editing opens the item in the
 * controller at the hit index and puts the view into text keyboard mode.
 */
package net.bravavia.draw.event.behaviours;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.util.List;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ItemId;
import net.bravavia.draw.TextController;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.event.CanvasMouseListener;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.text.Editor;

public class TextItemBehaviour implements ItemBehaviours {

    @Override
    public boolean selectItem(BehaviourContext context, DrawItem item, ItemId itemid) {
        CanvasMouseListener listener = context.getListener();
        Editor editor = context.getView().getTextController().getEditor();
        List<Text.TextLayoutInfo> layoutinfo = context.getCanvas().getTextLayout(item);
        // hitTextLayout reads the first layout entry, so an empty list must be caught before
        // calling it; selection is still reported as handled.
        if (layoutinfo.isEmpty()) {
            return true;
        }
        //set the caret so we can drag through characters
        float localX = (float) listener.getTempX() - (float) item.getTop()[0].x;
        float localY = (float) listener.getTempY() - (float) item.getTop()[0].y;
        int caretIndex = hitTextLayout(layoutinfo, localX, localY);
        // Equal start and end give an empty selection anchored at the click, which alterItem later
        // widens as the mouse drags.
        editor.setCaretStart(caretIndex);
        editor.setCaretEnd(caretIndex);
        return true;
    }

    @Override
    public void editItem(BehaviourContext context, DrawItem item, ItemId itemid) {
        CanvasMouseListener listener = context.getListener();
        CanvasView view = context.getView();
        DrawingCanvas canvas = context.getCanvas();
        TextController textController = view.getTextController();
        // In rich-text mode the canvas font style and the tool panel's formatting buttons go back
        // to plain before editing starts.
        if (textController.isRichText()) {
            canvas.setFontStyle(Font.PLAIN);
            canvas.getToolPanel().resetFormattingButtons();
        }
        //get the text layout
        List<Text.TextLayoutInfo> layoutinfo = canvas.getTextLayout(item);
        float localX = (float) listener.getTempX() - (float) item.getTop()[0].x;
        float localY = (float) listener.getTempY() - (float) item.getTop()[0].y;
        int insertionIndex;

        // An item with no laid-out lines has no characters, so the insertion point starts at index
        // 0.
        if (layoutinfo.isEmpty()) {
            insertionIndex = 0;
        } else {
            insertionIndex = hitTextLayout(layoutinfo, localX, localY);
        }

        textController.editItem((Text) item, insertionIndex);

        view.resetSelectedId(itemid);
        view.setEditing(KeyboardHandlerType.TEXT);
        view.commitSelection();
    }

    @Override
    public void hoverItem(BehaviourContext context, DrawItem item) {
        CanvasMouseListener listener = context.getListener();
        DrawingCanvas canvas = context.getCanvas();
        // The text cursor shows only while the view is editing and the pointer is inside this
        // item.
        if (((Text) item).contains(listener.getTempX(), listener.getTempY()) && context.getView().isEditing()) {
            canvas.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        } else {
            canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

    }

    @Override
    public void alterItem(BehaviourContext context, DrawItem item, double x, double y) {
        CanvasMouseListener listener = context.getListener();
        CanvasView view = context.getView();
        Editor editor = view.getTextController().getEditor();
        List<Text.TextLayoutInfo> layoutinfo = context.getCanvas().getTextLayout(item);
        if (layoutinfo.isEmpty()) {
            return;
        }
        float localX = (float) listener.getTempX() - (float) item.getTop()[0].x;
        float localY = (float) listener.getTempY() - (float) item.getTop()[0].y;
        int select = hitTextLayout(layoutinfo, localX, localY);
        // Example: start 5, end 5; dragging to 9 sets end 9, then dragging to 3 fails the first
        // test but 3 < 9 sets start 3; a hit equal to start changes nothing.
        if (select > editor.getCaretStart()) {
            editor.setCaretEnd(select);
        } else if (select < editor.getCaretEnd()) {
            editor.setCaretStart(select);
        }
    }

    private int hitTextLayout(List<Text.TextLayoutInfo> layoutinfo, float localX, float localY) {
        // accumulatedY tracks the baseline of the current line, so y is the pointer's offset from
        // that baseline.
        float accumulatedY = layoutinfo.getFirst().layout.getAscent();
        for (int i = 0; i < layoutinfo.size(); i++) {
            Text.TextLayoutInfo info = layoutinfo.get(i);
            TextLayout layout = info.layout;
            float y = (float) (localY - accumulatedY);
            boolean isLast = (i == layoutinfo.size() - 1);
            // A line matches when y lies from its ascent above to its descent plus leading below
            // the baseline; the last line takes any point no earlier line matched.
            if (isLast || (y >= -layout.getAscent() && y <= layout.getDescent() + layout.getLeading())) {
                TextHitInfo hit = layout.hitTestChar(localX, y);
                // Example: paragraphStart 20, paragraphEnd 30 and a hit of 12 clamp to 10, giving
                // index 30 in the whole text.
                int idx = Math.min(hit.getInsertionIndex(), info.paragraphEnd - info.paragraphStart);
                return info.paragraphStart + idx;
            }
            // Adding this line's height moves the baseline down to the next line.
            accumulatedY += info.height;
        }
        return 0;
    }
}
