/*
 * Tests the rich-text editor and Composer on small HTML-like markup. edit() loads markup into a
 * Text item, opens it in the editor in rich mode, and sets the selection as character offsets into
 * the flattened text, with tags counting nothing. Each test then calls an editing method and
 * compares the item's markup, or the markup committed to another Text. JUnit makes a new instance
 * for each test method, so the editor and item fields start fresh every time.
 */
package net.bravavia.draw.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.jdom2.Content;
import org.junit.jupiter.api.Test;

import net.bravavia.draw.geom.Text;

class ContentEditorTest {
    private final ContentEditor editor = new ContentEditor(null);
    private final Text item = new Text();

    private void edit(String markup, int start, int end) {
        editor.setRichText(true);
        item.setMarkup(markup);
        editor.editText(item);
        editor.setCaretStart(start);
        editor.setCaretEnd(end);
    }

    @Test
    void styledLinesSurviveTheRoundTrip() {
        // The newline inside the bold run survives. getText flattens the markup to "abc\nde".
        edit("<p>ab<b>c\nd</b><i>e</i></p>", 0, 0);
        Text other = new Text();
        editor.commitText(other);
        assertEquals("<p>ab<b>c\nd</b><i>e</i></p>", other.getMarkup());
        assertEquals("abc\nde", other.getText());
    }

    @Test
    void typingAtTheEndOfARunExtendsIt() {
        // Offset 2 falls after "ab", at the end of the bold run, so the typed x joins that run.
        edit("<p>a<b>b</b>c</p>", 2, 2);
        editor.insertChar('x');
        assertEquals("<p>a<b>bx</b>c</p>", item.getMarkup());
    }

    @Test
    void deletingAcrossRunsKeepsTheirRest() {
        // The selection 1 to 3 covers "bc" across two runs, leaving "a", bold "d" and "ef". The
        // next selection, 1 to 2, covers the lone "d", and its now empty bold element goes too.
        edit("<p>ab<b>cd</b>ef</p>", 1, 3);
        editor.backSpace();
        assertEquals("<p>a<b>d</b>ef</p>", item.getMarkup());
        editor.setCaretStart(1);
        editor.setCaretEnd(2);
        editor.deleteChar();
        assertEquals("<p>aef</p>", item.getMarkup());
    }

    @Test
    void removingAStyleInsideARunSplitsIt() {
        edit("<p><b>abcd</b></p>", 1, 3);
        editor.removeStyle("b");
        assertEquals("<p><b>a</b>bc<b>d</b></p>", item.getMarkup());
    }

    @Test
    void storedStyleAppliesToTheNextTypingOnlyWhileTheCaretStays() {
        // With no selection, removing or adding a style only takes effect for the next text typed
        // at the caret.
        edit("<p><b>ab</b></p>", 2, 2);
        editor.removeStyle("b");
        editor.insertText("c");
        editor.createStyle("i");
        editor.insertText("d");
        assertEquals("<p><b>ab</b>c<i>d</i></p>", item.getMarkup());
        editor.createStyle("b");
        // Moving the caret drops the stored bold, so "e" joins the italic run.
        editor.moveCaretStart();
        editor.moveCaretEnd();
        editor.insertText("e");
        assertEquals("<p><b>ab</b>c<i>de</i></p>", item.getMarkup());
        // A second style at the same caret goes inside the first.
        edit("<p>ab</p>", 1, 1);
        editor.createStyle("i");
        editor.createStyle("b");
        editor.insertText("x");
        Text other = new Text();
        editor.commitText(other);
        assertEquals("<p>a<i><b>x</b></i>b</p>", other.getMarkup());
    }

    @Test
    void commentsAndEmptyElementsCostNoText() {
        // The selection 1 to 3 spans "bc" around the comment, which is kept and counts as zero
        // characters. The timeout fails the test instead of hanging if the cut does not return.
        edit("<p>ab<!--n-->cd</p>", 1, 3);
        assertTimeoutPreemptively(Duration.ofSeconds(5), editor::cutText);
        assertEquals("<p>a<!--n-->d</p>", item.getMarkup());
        // Composer on parsed fragments, whose nodes have no parent.
        List<Content> styled = Composer.insertElement(Composer.getFragment("<p>ab<i></i>c</p>"), "b", 0, 2);
        assertEquals("abc", Composer.getFlattenedText(styled));
        List<Content> list = Composer.getFragment("<p>a<b>bc</b>d</p>");
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Composer.removeElements(list, "b", 0, 4));
        assertEquals("<p>abcd</p>", Composer.getHTML(list));
        List<Content> pasted = Composer.getFragment("<p>ab<i></i>c</p>");
        // "X" lands at offset 2, after "ab", giving "abXc".
        Composer.insertText(pasted, "X", 0, 2);
        assertEquals("abXc", Composer.getFlattenedText(pasted));
    }
}
