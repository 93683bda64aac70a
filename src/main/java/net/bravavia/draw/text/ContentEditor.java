/*
 * Edits a Text item as a JDOM content list held under one p element, the form text/Composer works
 * on. Plain text is a single text node; rich text keeps b, i and u elements around its styled runs.
 * Every change is written back to the item at once, so the canvas paints the text as it is typed.
 */
package net.bravavia.draw.text;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.geom.Text;

public class ContentEditor implements Editor, Styler {

    static {
        Composer.initbuilder();
    }

    private final DrawingCanvas canvas;
    /** Holds the content; Composer's walks need a list that is the live content of a parent. */
    private final Element root = new Element("p");
    private Text item;
    private boolean rich;
    private int caretStart;
    private int caretEnd;
    /** Styles taken off the caret, to be taken off the text typed next. */
    private final Set<String> removals = new HashSet<>();

    public ContentEditor(DrawingCanvas canvas) {
        this.canvas = canvas;
        root.addContent(new org.jdom2.Text(""));
    }

    /**
     * Whether the items edited from now on keep styled runs.
     */
    public void setRichText(boolean rich) {
        this.rich = rich;
    }

    /**
     * The style names of each character of the markup, outermost element first.
     */
    public static List<Set<String>> getStyles(String markup) {
        return getStyles(Composer.getFragment(markup));
    }

    private static List<Set<String>> getStyles(List<Content> list) {
        List<Set<String>> styles = new ArrayList<>();
        collectStyles(list, new ArrayDeque<>(), styles);
        return styles;
    }

    private static void collectStyles(List<Content> list, Deque<String> names, List<Set<String>> styles) {
        for (Content c : list) {
            if (c instanceof org.jdom2.Text t) {
                for (int i = 0; i < t.getText().length(); i++) {
                    styles.add(Set.copyOf(names));
                }
            } else if (c instanceof Element e) {
                names.push(e.getName());
                collectStyles(e.getContent(), names, styles);
                names.pop();
            }
        }
    }

    private List<Content> content() {
        return root.getContent();
    }

    /**
     * Writes the content to the item: the plain text always, the markup for rich text only.
     */
    private void store(Text t) {
        if (t == null) {
            return;
        }
        t.setText(Composer.getFlattenedText(content()));
        if (rich) {
            List<Content> copy = new ArrayList<>();
            for (Content c : content()) {
                copy.add(c.clone());
            }
            t.setMarkup(Composer.getHTML(copy));
        } else {
            t.setMarkup(null);
        }
        t.setDimensions(canvas);
    }

    @Override
    public void editText(Text t) {
        item = t;
        root.removeContent();
        if (rich && t.getMarkup() != null) {
            root.setContent(Composer.getFragment(t.getMarkup()));
        } else {
            root.addContent(new org.jdom2.Text(t.getText()));
        }
        if (content().isEmpty()) {
            root.addContent(new org.jdom2.Text(""));
        }
        removals.clear();
        caretStart = Math.min(caretStart, getLength());
        caretEnd = Math.min(caretEnd, getLength());
    }

    @Override
    public void commitText(Text t) {
        prune(root, null);
        removals.clear();
        store(t);
    }

    @Override
    public String readPlainText() {
        return Composer.getFlattenedText(content());
    }

    @Override
    public int getLength() {
        return Composer.getLength(content());
    }

    @Override
    public void cutText() {
        if (caretStart < caretEnd) {
            copyText();
            delete(caretStart, caretEnd);
        }
    }

    @Override
    public void copyText() {
        if (caretStart < caretEnd) {
            setClipboard(Composer.copyText(content(), caretStart, caretEnd));
        }
    }

    @Override
    public void pasteText() {
        insertText(getClipboard());
    }

    @Override
    public void backSpace() {
        if (caretStart < caretEnd) {
            delete(caretStart, caretEnd);
        } else if (caretStart > 0) {
            delete(caretStart - 1, caretStart);
        }
    }

    @Override
    public void deleteChar() {
        if (caretStart < caretEnd) {
            delete(caretStart, caretEnd);
        } else if (caretStart < getLength()) {
            delete(caretStart, caretStart + 1);
        }
    }

    /**
     * Removes the characters from start to end, and any element they leave empty.
     */
    private void delete(int start, int end) {
        normalize();
        Composer.cutText(content(), start, end);
        prune(root, null);
        normalize();
        removals.clear();
        caretStart = caretEnd = start;
        store(item);
    }

    @Override
    public void insertChar(char key) {
        insertText(String.valueOf(key));
    }

    /**
     * Replaces the selection by the string. It takes the style of the text before the caret, or
     * of a style element left empty at the caret by createStyle.
     */
    @Override
    public void insertText(String string) {
        if (string == null || string.isEmpty()) {
            return;
        }
        if (caretStart < caretEnd) {
            Set<String> kept = new HashSet<>(removals);
            delete(caretStart, caretEnd);
            removals.addAll(kept);
        }
        int position = caretStart;
        normalize();
        Composer.insertText(content(), string, position, position);
        for (String name : removals) {
            unstyle(name, position, position + string.length());
        }
        removals.clear();
        caretStart = caretEnd = position + string.length();
        store(item);
    }

    @Override
    public void insertNewline() {
        insertText("\n");
    }

    @Override
    public void moveCaretUp() {
        String s = readPlainText();
        int lineStart = s.lastIndexOf('\n', caretStart - 1) + 1;
        if (lineStart > 0) {
            int above = s.lastIndexOf('\n', lineStart - 2) + 1;
            moveCaret(Math.min(above + caretStart - lineStart, lineStart - 1));
        } else {
            moveCaret(0);
        }
    }

    @Override
    public void moveCaretDown() {
        String s = readPlainText();
        int lineStart = s.lastIndexOf('\n', caretEnd - 1) + 1;
        int next = s.indexOf('\n', caretEnd);
        if (next < 0) {
            moveCaret(s.length());
        } else {
            int below = s.indexOf('\n', next + 1);
            moveCaret(Math.min(next + 1 + caretEnd - lineStart, below < 0 ? s.length() : below));
        }
    }

    /** Moves the caret to the start of its line. */
    @Override
    public void moveCaretStart() {
        moveCaret(readPlainText().lastIndexOf('\n', caretStart - 1) + 1);
    }

    /** Moves the caret to the end of its line. */
    @Override
    public void moveCaretEnd() {
        String s = readPlainText();
        int next = s.indexOf('\n', caretEnd);
        moveCaret(next < 0 ? s.length() : next);
    }

    private void moveCaret(int position) {
        setCaretStart(position);
        setCaretEnd(position);
    }

    @Override
    public void setCaretStart(int position) {
        caretStart = Math.clamp(position, 0, getLength());
        clearStoredMarks();
    }

    @Override
    public int getCaretStart() {
        return caretStart;
    }

    @Override
    public void setCaretEnd(int position) {
        caretEnd = Math.clamp(position, 0, getLength());
        clearStoredMarks();
    }

    @Override
    public int getCaretEnd() {
        return caretEnd;
    }

    @Override
    public boolean setClipboard(String string) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(string), null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String getClipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    // STYLES

    /**
     * The styles the text typed at the caret takes: those of the character before it.
     */
    @Override
    public Set<String> detectStyles() {
        List<Set<String>> styles = getStyles(content());
        Set<String> found = new HashSet<>();
        if (caretStart > 0) {
            found.addAll(styles.get(caretStart - 1));
        } else if (!styles.isEmpty()) {
            found.addAll(styles.getFirst());
        }
        found.removeAll(removals);
        return found;
    }

    /**
     * Wraps the selection in an element of the style. With no selection an empty element is left
     * at the caret, which the text typed next fills.
     */
    @Override
    public void createStyle(String styleName) {
        if (caretStart == caretEnd && removals.remove(styleName)) {
            return;
        }
        normalize();
        List<Content> list = Composer.insertElement(content(), styleName, caretStart, caretEnd);
        root.setContent(list);
        if (caretStart < caretEnd) {
            // Composer also leaves an empty element where a text node ends at the range's start.
            prune(root, null);
        }
        store(item);
    }

    /**
     * Takes the style off the selection. With no selection an empty element of the style at the
     * caret is dropped and the text typed next goes without the style.
     */
    @Override
    public void removeStyle(String styleName) {
        if (caretStart < caretEnd) {
            unstyle(styleName, caretStart, caretEnd);
        } else {
            prune(root, styleName);
            if (detectStyles().contains(styleName)) {
                removals.add(styleName);
            }
        }
        store(item);
    }

    /**
     * Drops the empty style elements left at the caret and the styles waiting to be taken off.
     */
    @Override
    public void clearStoredMarks() {
        removals.clear();
        if (prune(root, null)) {
            store(item);
        }
    }

    /**
     * Takes the style off the characters from start to end. Composer.removeElements unwraps whole
     * elements, so every element of the style is unwrapped and the style put back around the runs
     * outside the range.
     */
    private void unstyle(String name, int start, int end) {
        List<Set<String>> before = getStyles(content());
        normalize();
        // One pass unwraps the outermost level only, so nested elements of the style take more.
        for (int n = count(name); n > 0; ) {
            Composer.removeElements(content(), name, 0, getLength());
            int left = count(name);
            n = left < n ? left : 0;
        }
        int i = 0;
        while (i < before.size()) {
            int j = i;
            while (j < before.size() && before.get(j).contains(name) && (j < start || j >= end)) {
                j++;
            }
            if (j > i) {
                normalize();
                root.setContent(Composer.insertElement(content(), name, i, j));
                i = j;
            } else {
                i++;
            }
        }
        prune(root, name);
    }

    private int count(String name) {
        int n = 0;
        for (Element e : root.getDescendants(new ElementFilter(name))) {
            n++;
        }
        return n;
    }

    /**
     * Merges neighbouring text nodes and drops empty ones, as Composer's walks give every node
     * that touches a position its share: each empty node at the caret would take another element.
     * The content keeps at least one node, as the walks begin with its first.
     */
    private void normalize() {
        root.coalesceText(true);
        if (content().isEmpty()) {
            root.addContent(new org.jdom2.Text(""));
        }
    }

    /**
     * Removes the elements (of the name, or of any name when null) that hold no text.
     *
     * @return whether any was removed
     */
    private static boolean prune(Element parent, String name) {
        boolean removed = false;
        for (Element e : new ArrayList<>(parent.getChildren())) {
            removed |= prune(e, name);
            if (Composer.getLength(e.getContent()) == 0 && (name == null || name.equals(e.getName()))) {
                e.detach();
                removed = true;
            }
        }
        return removed;
    }
}
