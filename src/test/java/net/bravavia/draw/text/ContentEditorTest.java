package net.bravavia.draw.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        edit("<p>ab<b>c\nd</b><i>e</i></p>", 0, 0);
        Text other = new Text();
        editor.commitText(other);
        assertEquals("<p>ab<b>c\nd</b><i>e</i></p>", other.getMarkup());
        assertEquals("abc\nde", other.getText());
    }

    @Test
    void typingAtTheEndOfARunExtendsIt() {
        edit("<p>a<b>b</b>c</p>", 2, 2);
        editor.insertChar('x');
        assertEquals("<p>a<b>bx</b>c</p>", item.getMarkup());
    }

    @Test
    void deletingAcrossRunsKeepsTheirRest() {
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
        edit("<p><b>ab</b></p>", 2, 2);
        editor.removeStyle("b");
        editor.insertText("c");
        editor.createStyle("i");
        editor.insertText("d");
        assertEquals("<p><b>ab</b>c<i>d</i></p>", item.getMarkup());
        editor.createStyle("b");
        editor.moveCaretStart();
        editor.moveCaretEnd();
        editor.insertText("e");
        assertEquals("<p><b>ab</b>c<i>de</i></p>", item.getMarkup());
    }
}
