/*
 * Drives text creation and editing on one shared frame through its commands and simulated clicks
 * and keys: typing a new text, ending it with escape or another tool, editing it again, the
 * rich-text switch, styled runs in markup with their saving and loading, and styling of plain
 * text. The frame is built once and never cleared, so items pile up across tests, and each test
 * finds its text by selection or by the last index. keys hands each typed character, then an
 * optional key press, to every key listener on the canvas.
 */
package net.bravavia.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.bravavia.draw.geom.Text;

class TextControllerTest {
    /**
     * Static and shared, so state left by one test, such as the rich-text setting, reaches the
     * next.
     */
    static MainFrame frame;
    static DrawingCanvas canvas;
    static CanvasView view;

    @BeforeAll
    static void createFrame() throws Exception {
        frame = CanvasTestSupport.frame();
        canvas = frame.getCanvas();
        view = canvas.getView();
    }

    private static void command(String command) throws Exception {
        CanvasTestSupport.onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, command)));
    }

    /** Sends the keys to the canvas's keyboard handler: characters typed, or a key pressed. */
    private static void keys(String typed, int pressed) throws Exception {
        CanvasTestSupport.onEdt(() -> {
            for (KeyListener listener : canvas.getKeyListeners()) {
                for (char c : typed.toCharArray()) {
                    listener.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                }
                // A pressed code of 0 means that no key is pressed after the characters.
                if (pressed != 0) {
                    listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, pressed, KeyEvent.CHAR_UNDEFINED));
                }
            }
        });
    }

    /** Clicks with the Text tool and types; the new item is returned, still being edited. */
    private static Text newText(String typed) throws Exception {
        command("Text");
        CanvasTestSupport.click(canvas, 100, 100, 1);
        keys(typed, 0);
        // The text still being edited is the view's selected item.
        return (Text) view.getSelectedDrawItem();
    }

    @Test
    void clickAndTypeMakesATextThatEscapeKeeps() throws Exception {
        Text text = newText("Hi");
        keys("", KeyEvent.VK_ESCAPE);
        assertFalse(view.isEditing());
        assertEquals("Hi", text.getText());
        // Escape ends the edit and keeps the text as the last item in the store.
        assertSame(text, view.getItemStore().lookupId(view.getItemStore().size() - 1));
    }

    @Test
    void anEmptyTextIsRemovedWhenItsEditEnds() throws Exception {
        int before = view.getItemStore().size();
        // An empty text is started, and the Line command ends its edit; the text is dropped, so
        // the count is back to what it was.
        newText("");
        command("Line");
        assertEquals(before, view.getItemStore().size());
    }

    @Test
    void editTextContinuesAtTheEnd() throws Exception {
        Text text = newText("ab");
        keys("", KeyEvent.VK_ESCAPE);
        // The last item is selected, and EditText puts the caret at the end, so a typed "c" gives
        // "abc".
        CanvasTestSupport.onEdt(() -> view.setSelected(view.getItemStore().size() - 1));
        command("EditText");
        keys("c", KeyEvent.VK_ESCAPE);
        assertEquals("abc", text.getText());
    }

    @Test
    void richTextCannotBeSwitchedWhileEditing() throws Exception {
        newText("x");
        command("RichText");
        keys("", KeyEvent.VK_ESCAPE);
        // After RichText is sent during an edit, rich text is still on.
        assertEquals(true, view.getTextController().isRichText());
    }

    @Test
    void styledRunsAreSavedLoadedAndLaidOut() throws Exception {
        TextController controller = view.getTextController();
        Text text = newText("a");
        // The first call turns bold on for what is typed next and the second turns it off, so only
        // "b" ends up bold in the markup.
        CanvasTestSupport.onEdt(() -> controller.formatSelectedText(false, Font.BOLD));
        keys("b", 0);
        CanvasTestSupport.onEdt(() -> controller.formatSelectedText(true, Font.BOLD));
        keys("c", KeyEvent.VK_ESCAPE);
        assertEquals("<p>a<b>b</b>c</p>", text.getMarkup());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = ShareUtils.createEncoder(out)) {
            encoder.writeObject(text);
        }
        // Read back with a plain XMLDecoder, the markup and the start point must both survive.
        Text loaded = (Text) new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();
        assertEquals(text.getMarkup(), loaded.getMarkup());
        assertEquals(text.getStart(), loaded.getStart());
        Text plain = new Text();
        plain.setText("abc");
        plain.setDimensions(canvas);
        loaded.setDimensions(canvas);
        // Laid out on the canvas, the bold run makes the loaded text end at a different x than the
        // same letters without style.
        assertNotEquals(plain.getEnd().x, loaded.getEnd().x);
    }

    @Test
    void plainTextStylesTheWholeItem() throws Exception {
        // With rich text off, the style applies to the whole item's font and no markup is kept.
        CanvasTestSupport.onEdt(() -> view.enableRichText(false));
        Text text = newText("a");
        CanvasTestSupport.onEdt(() -> view.getTextController().formatSelectedText(false, Font.ITALIC));
        keys("b", KeyEvent.VK_ESCAPE);
        // Turned back on because later tests share the frame.
        CanvasTestSupport.onEdt(() -> view.enableRichText(true));
        assertNull(text.getMarkup());
        assertEquals(Font.ITALIC, text.getFontStyle() & Font.ITALIC);
    }
}
