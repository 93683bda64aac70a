package net.bravavia.draw.event.keyboard;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.AttributedCharacterIterator;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.text.Editor;

/**
 * Keyboard handling while a Text item is edited: typing (and text committed by an input method),
 * caret movement, deletion, cut, copy and paste, and Escape to end the edit. When the canvas
 * leaves text editing this handler is removed, and the edit is finished.
 */
public class TextKeyboardHandler extends KeyboardHandler implements KeyListener, InputMethodListener {

    public TextKeyboardHandler(DrawingCanvas canvas) {
        super(canvas);
    }

    private Editor editor() {
        return canvas.getView().getTextController().getEditor();
    }

    /**
     * Finishes the edit unless the canvas goes on editing text, as when another item is edited.
     */
    @Override
    public void remove(DrawingCanvas drawingCanvas) {
        super.remove(drawingCanvas);
        if (!drawingCanvas.getView().isEditing()) {
            drawingCanvas.getView().getTextController().finishEditing();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Editor editor = editor();
        int start = editor.getCaretStart();
        int end = editor.getCaretEnd();
        boolean shortcut = (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ESCAPE -> endEditing();
            case KeyEvent.VK_BACK_SPACE -> editor.backSpace();
            case KeyEvent.VK_DELETE -> editor.deleteChar();
            case KeyEvent.VK_ENTER -> editor.insertNewline();
            case KeyEvent.VK_LEFT -> {
                // Shift widens the selection to the left; otherwise a selection collapses to its start.
                if (e.isShiftDown()) {
                    editor.setCaretStart(start - 1);
                } else {
                    int caret = start < end ? start : start - 1;
                    editor.setCaretStart(caret);
                    editor.setCaretEnd(caret);
                }
            }
            case KeyEvent.VK_RIGHT -> {
                if (e.isShiftDown()) {
                    editor.setCaretEnd(end + 1);
                } else {
                    int caret = start < end ? end : end + 1;
                    editor.setCaretStart(caret);
                    editor.setCaretEnd(caret);
                }
            }
            case KeyEvent.VK_UP -> editor.moveCaretUp();
            case KeyEvent.VK_DOWN -> editor.moveCaretDown();
            case KeyEvent.VK_HOME -> editor.moveCaretStart();
            case KeyEvent.VK_END -> editor.moveCaretEnd();
            case KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_A -> {
                // Consumed, so the canvas transfer handler does not cut or paste items meanwhile.
                if (!shortcut) {
                    return;
                }
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_X -> editor.cutText();
                    case KeyEvent.VK_C -> editor.copyText();
                    case KeyEvent.VK_V -> editor.pasteText();
                    default -> {
                        editor.setCaretStart(0);
                        editor.setCaretEnd(editor.getLength());
                    }
                }
            }
            default -> {
                return;
            }
        }
        e.consume();
        canvas.repaint();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Control characters come with the keys handled in keyPressed, or with shortcuts.
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c)
                || (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0) {
            return;
        }
        editor().insertChar(c);
        e.consume();
        canvas.repaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Inserts the text an input method has committed.
     */
    @Override
    public void inputMethodTextChanged(InputMethodEvent e) {
        AttributedCharacterIterator text = e.getText();
        if (text != null && e.getCommittedCharacterCount() > 0) {
            StringBuilder committed = new StringBuilder();
            char c = text.first();
            for (int i = 0; i < e.getCommittedCharacterCount(); i++) {
                committed.append(c);
                c = text.next();
            }
            editor().insertText(committed.toString());
            canvas.repaint();
        }
        e.consume();
    }

    @Override
    public void caretPositionChanged(InputMethodEvent e) {
        e.consume();
    }

    /**
     * Commits the text and leaves editing, as a click on the accept icon does.
     */
    private void endEditing() {
        CanvasView view = canvas.getView();
        if (view.getSelectedDrawItem() instanceof Text item) {
            editor().commitText(item);
        }
        view.updateSelectedItem();
        view.setSelected(-1);
        view.setEditing(KeyboardHandlerType.MOVE);
        editor().setCaretStart(0);
        editor().setCaretEnd(0);
    }
}
