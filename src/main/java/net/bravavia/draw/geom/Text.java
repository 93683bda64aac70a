package net.bravavia.draw.geom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.text.ContentEditor;
import net.bravavia.draw.util.CanvasPoint;

/**
 * Text on the canvas. start is the top left corner, which is also the rotation centre, and end
 * holds the width and height of the laid out text. Lines are split at newlines and never wrapped.
 * The text is kept plain in `text`; styled text also keeps `markup`, the p fragment that
 * text/Composer writes, whose b, i and u elements mark the bold, italic and underlined runs.
 * Both are bean properties, so XMLEncoder can write the item.
 */
public class Text extends DrawItem {

    /**
     * One laid out line: its layout, the range it holds in the whole text (the newline that ends
     * it excluded) and its height, ascent plus descent plus leading.
     */
    public static class TextLayoutInfo {
        public TextLayout layout;
        public int paragraphStart;
        public int paragraphEnd;
        public float height;
    }

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    /** Font style bit for underline, beside Font.BOLD and Font.ITALIC. */
    public static final int UNDERLINE = 4;

    private String text = "";
    private String markup;
    private String fontFamily = "Serif";
    private int fontStyle = Font.PLAIN;
    private int fontSize = 14;
    /** The styles of each character, parsed from `parsedMarkup`. */
    private transient String parsedMarkup;
    private transient List<Set<String>> styles;

    public Text() {
    }

    public Text(double x, double y) {
        start = new CanvasPoint(x, y);
    }

    /**
     * Takes the canvas font as well as its colours, and lays the text out again.
     */
    @Override
    public void setAttributes(DrawingCanvas canvas) {
        super.setAttributes(canvas);
        fontFamily = canvas.getFontFamily();
        fontStyle = canvas.getFontStyle();
        fontSize = canvas.getFontSize();
        setDimensions(canvas);
    }

    /**
     * Lays out the lines of the text. An empty line is laid out as a space, so the list always
     * has an entry for the caret.
     */
    public List<TextLayoutInfo> getLayout(DrawingCanvas canvas) {
        List<Set<String>> runs = getStyles();
        List<TextLayoutInfo> infos = new ArrayList<>();
        int lineStart = 0;
        for (String line : text.split("\n", -1)) {
            AttributedString as;
            if (line.isEmpty()) {
                as = new AttributedString(" ", attributes(fontStyle & ~UNDERLINE));
            } else {
                as = new AttributedString(line);
                for (int i = 0; i < line.length(); i++) {
                    int style = fontStyle;
                    if (runs != null) {
                        Set<String> names = runs.get(lineStart + i);
                        style |= (names.contains("b") ? Font.BOLD : 0) | (names.contains("i") ? Font.ITALIC : 0)
                                | (names.contains("u") ? UNDERLINE : 0);
                    }
                    as.addAttributes(attributes(style), i, i + 1);
                }
            }
            TextLayoutInfo info = new TextLayoutInfo();
            info.layout = new TextLayout(as.getIterator(), FRC);
            info.paragraphStart = lineStart;
            info.paragraphEnd = lineStart + line.length();
            info.height = info.layout.getAscent() + info.layout.getDescent() + info.layout.getLeading();
            infos.add(info);
            lineStart = info.paragraphEnd + 1;
        }
        return infos;
    }

    private Map<TextAttribute, Object> attributes(int style) {
        Map<TextAttribute, Object> map = new HashMap<>();
        map.put(TextAttribute.FAMILY, fontFamily);
        map.put(TextAttribute.SIZE, (float) fontSize);
        map.put(TextAttribute.WEIGHT, (style & Font.BOLD) != 0 ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        map.put(TextAttribute.POSTURE, (style & Font.ITALIC) != 0 ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        if ((style & UNDERLINE) != 0) {
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        return map;
    }

    /**
     * The style names of each character, or null for plain text or markup that does not match it.
     */
    private List<Set<String>> getStyles() {
        if (markup == null) {
            return null;
        }
        if (!markup.equals(parsedMarkup)) {
            styles = ContentEditor.getStyles(markup);
            parsedMarkup = markup;
        }
        return styles.size() == text.length() ? styles : null;
    }

    /**
     * The box of the accept icon shown beside the text while it is edited, on the canvas.
     */
    public Rectangle2D getAcceptBounds() {
        return getRotation().createTransformedShape(acceptBox()).getBounds2D();
    }

    /** The icon's centre lies ACCEPTICON from the top right corner plus one icon width. */
    private Rectangle2D acceptBox() {
        int w = AcceptIcon.getOrigWidth(), h = AcceptIcon.getOrigHeight();
        double cx = start.x + end.x + w + AcceptIcon.ACCEPTICON.x;
        double cy = start.y + AcceptIcon.ACCEPTICON.y;
        return new Rectangle2D.Double(cx - w / 2.0, cy - h / 2.0, w, h);
    }

    /** The font size, the height of a caret. */
    public int getSize() {
        return fontSize;
    }

    /**
     * Sets end to the width and height of the laid out text.
     */
    public void setDimensions(DrawingCanvas canvas) {
        double width = 0, height = 0;
        for (TextLayoutInfo info : getLayout(canvas)) {
            width = Math.max(width, info.layout.getAdvance());
            height += info.height;
        }
        end = new CanvasPoint(width, height);
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(start.x, start.y, end.x, end.y);
    }

    /** The top left corner, where G2.highlightText starts the caret. */
    @Override
    public CanvasPoint rotationCentre() {
        return new CanvasPoint(start.x, start.y);
    }

    @Override
    protected void paint(Graphics2D g2, DrawingCanvas canvas) {
        List<TextLayoutInfo> infos = getLayout(canvas);
        g2.setColor(color);
        float y = (float) start.y + infos.getFirst().layout.getAscent();
        for (TextLayoutInfo info : infos) {
            info.layout.draw(g2, (float) start.x, y);
            y += info.height;
        }
        if (canvas.getView().isEditing() && canvas.getView().getSelectedDrawItem() == this) {
            Rectangle2D box = acceptBox();
            AffineTransform saved = g2.getTransform();
            g2.translate(box.getX(), box.getY());
            AcceptIcon.paint(g2);
            g2.setTransform(saved);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
