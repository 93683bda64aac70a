/*
 * Declares the text-editing operations on a Text item: reading content, clipboard, insertion and
 * deletion, and caret movement. G2.highlightText reads the caret start and end, drawing a caret
 * when they are equal and a selection highlight otherwise.
 */
package net.bravavia.draw.text;

import net.bravavia.draw.geom.Text;

public interface Editor {
    public void editText(Text t);
    public void commitText(Text t);
    public String readPlainText();
    public int getLength();
    public void cutText();
    public void copyText();
    public void pasteText();
    public void backSpace();
    public void deleteChar();
    public void insertChar(char key);
    public void insertText(String string);
    public void insertNewline();
    public void moveCaretUp();
    public void moveCaretDown();
    public void moveCaretStart();
    public void moveCaretEnd();
    public void setCaretStart(int position);
    public int getCaretStart();
    public void setCaretEnd(int position);
    public int getCaretEnd();
    public boolean setClipboard(String string);
    public String getClipboard();
}
