/*
 * Resolves the stroke and fill colors of an SVG DOM element. Each lookup first asks a per-element
 * helper, which reads the attribute and then the style attribute, and returns a color, the
 * EXPLICIT_NONE sentinel or null. On null the lookup climbs the ancestors, reads only those tagged
 * g, and stops at the first non-null answer. Stroke then maps both null and the sentinel to black.
 * Fill maps null to black and the sentinel to an empty Optional. Every color string goes through
 * parseColor, which dispatches on its prefix to the hex, rgb() or named parser.
 */
package net.bravavia.draw.svg;

import java.awt.Color;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Utility class for extracting and parsing SVG color information.
 *
 * <p><strong>Design Notes:</strong>
 * <ul>
 *   <li>Supports stroke and fill color extraction from SVG elements
 *   <li>Falls back to parent {@code <g>} elements when an element declares no color
 *   <li>Handles hex (#RGB, #RRGGBB), rgb() and named colors (black, red, blue, etc.)
 *   <li>Returns black as default for unparseable values
 * </ul>
 *
 * <p><strong>Limitations:</strong>
 * <ul>
 *   <li>Does not support gradients or patterns
 *   <li>Does not support CMYK, HSL, or other color spaces
 *   <li>Does not support colors inherited from CSS
 * </ul>
 *
 */
public class ColorUtils {
    private static final Logger logger = Logger.getLogger(ColorUtils.class.getName());

    /**
     * Sentinel value indicating an explicit {@code none}/{@code transparent} declaration.
     * Compared by reference to distinguish from {@code null}, which means "no declaration found".
     */
    private static final Color EXPLICIT_NONE = new Color(0, 0, 0, 0);

    /**
     * Extracts the stroke color from an SVG element with inheritance support.
     *
     * <p>This method checks for a stroke in the following order:</p>
     * <ol>
     *   <li><b>Element-level:</b> {@code stroke} attribute or {@code stroke} in {@code style} attribute</li>
     *   <li><b>Group-level:</b> Walks up the DOM tree checking parent {@code &lt;g&gt;} elements for stroke attributes</li>
     *   <li><b>Default:</b> If no stroke is found at any level, <b>black</b></li>
     * </ol>
     *
     * <p><strong>Supported color formats:</strong></p>
     * <ul>
     *   <li>Hex color: {@code #RRGGBB}, {@code #RGB}</li>
     *   <li>RGB color: {@code rgb(r, g, b)} (0-255) or {@code rgb(r%, g%, b%)}</li>
     *   <li>Named color: {@code black}, {@code white}, {@code red}, {@code blue}, etc.</li>
     *   <li>{@code none} or {@code transparent}: returns black</li>
     * </ul>
     *
     * <p><strong>Not supported (returns black):</strong></p>
     * <ul>
     *   <li>{@code currentColor}</li>
     *   <li>Color names not in the hardcoded list</li>
     *   <li>Unrecognized formats (logs a warning)</li>
     * </ul>
     *
     * @param element the SVG element to extract stroke color from
     * @return the extracted Color, or black if no stroke is found or it is explicitly
     *         {@code none}/{@code transparent}
     */
    protected Color extractStrokeColor(Element element) {
        logger.finest("Extracting stroke color");
        Color result = extractStrokeColorOrSentinel(element);
        // Only a null result starts the climb. A color or the sentinel found on the element itself
        // is final, so an element with stroke="none" never inherits a group's stroke.
        if (result == null) {
            Element parent = getParentElement(element);
            while (parent != null) {
                // Ancestors other than g, such as the root svg, are passed over unread, but the
                // walk continues past them. The tag compare is exact, so a prefixed name like
                // svg:g is skipped too.
                if (parent.getTagName().equals("g")) {
                    result = extractStrokeColorOrSentinel(parent);
                    if (result != null) {
                        break;
                    }
                }
                parent = getParentElement(parent);
            }
        }
        if (result == null) {
            logger.log(Level.FINEST, "Using default stroke color: {0}", Color.BLACK);
            return Color.BLACK;
        }
        // This is an identity compare, so only the shared sentinel instance matches, not any other
        // fully transparent black.
        if (result == EXPLICIT_NONE) {
            logger.log(Level.FINEST, "Explicit stroke:none, returning Color.BLACK as a harmless default");
            return Color.BLACK;
        }
        return result;
    }

    /**
     * Internal sentinel-based extraction. Returns {@link #EXPLICIT_NONE} when the
     * element explicitly declares {@code stroke="none"}, {@code stroke="transparent"},
     * or style {@code stroke:none}/{@code stroke:transparent}. Returns {@code null}
     * when no stroke declaration is found.
     */
    private Color extractStrokeColorOrSentinel(Element element) {
        // DOM getAttribute returns an empty string for an absent attribute, so the emptiness test
        // is what detects a missing stroke.
        String strokeAttr = element.getAttribute("stroke");
        if (strokeAttr != null && !strokeAttr.isEmpty()) {
            // The match ignores case, so NONE or Transparent also count as explicit none.
            if (strokeAttr.equalsIgnoreCase("none") || strokeAttr.equalsIgnoreCase("transparent")) {
                logger.log(Level.FINEST, "Found stroke=''{0}''", strokeAttr);
                return EXPLICIT_NONE;
            }
            // The attribute wins over the style attribute whenever it yields a value. parseColor
            // returns black for unknown names such as currentColor rather than failing, so such a
            // value ends the lookup here, and neither the style nor any group is read.
            try {
                Color color = parseColor(strokeAttr);
                logger.log(Level.FINEST, "Found stroke color attribute: {0}", color);
                return color;
            } catch (IllegalArgumentException | NullPointerException e) {
                logger.log(Level.WARNING, "Invalid stroke color value: {0}", strokeAttr);
            }
        }

        // Reached when the attribute is absent or its parse threw. A style without a stroke entry
        // yields null, which lets the caller climb to the groups.
        String styleAttr = element.getAttribute("style");
        if (styleAttr != null && !styleAttr.isEmpty()) {
            logger.log(Level.FINEST, "Checking style attribute for stroke color: {0}", styleAttr);
            return extractStrokeColorFromStyleOrSentinel(styleAttr);
        }

        return null;
    }

    /**
     * Parses the style attribute and extracts the stroke color (sentinel variant).
     * Returns {@link #EXPLICIT_NONE} as soon as {@code stroke:none}/{@code stroke:transparent}
     * is found, otherwise the last parsed stroke color, or {@code null} if none.
     */
    private Color extractStrokeColorFromStyleOrSentinel(String styleAttr) {
        String[] styles = styleAttr.split(";");
        Color foundColor = null;

        for (String style : styles) {
            // Declarations are split on ';' and then on ':'. An entry with no colon, or with a
            // second colon inside its value, does not split into two parts and is skipped.
            String[] keyValue = style.trim().split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                if (key.equals("stroke")) {
                    // Returning at once makes none win wherever it appears: both
                    // 'stroke:red;stroke:none' and 'stroke:none;stroke:red' give the sentinel.
                    if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("transparent")) {
                        logger.log(Level.FINEST, "Found stroke:{0} in style", value);
                        return EXPLICIT_NONE;
                    }
                    try {
                        // A later valid color overwrites an earlier one, so
                        // 'stroke:red;stroke:blue' gives blue.
                        foundColor = parseColor(value);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        logger.log(Level.WARNING, "Invalid style stroke color value: {0}", value);
                    }
                }
            }
        }

        return foundColor;
    }
    /**
     * Extracts the fill color from an SVG element with inheritance support.
     * Returns {@link Optional#empty()} when {@code fill="none"} is explicitly
     * declared, to indicate that no fill should be applied. This is distinct
     * from a missing fill declaration, which defaults to black per the SVG spec.
     *
     * <p>This method checks for fill in the following order:</p>
     * <ol>
     *   <li><b>Element-level:</b> {@code fill-opacity}, {@code fill} attribute or {@code fill} in {@code style} attribute</li>
     *   <li><b>Group-level:</b> Walks up the DOM tree checking parent {@code &lt;g&gt;} elements for fill attributes</li>
     * </ol>
     *
     * @param element the SVG element to extract fill from
     * @return an Optional containing the extracted Color, or empty if fill is explicitly none/transparent
     *         or if fill-opacity is set to 0 or less
     */
    protected Optional<Color> extractFillColor(Element element) {
        logger.finest("Extracting fill color");
        Color result = extractFillColorOrSentinel(element);
        if (result == null) {
            Element parent = getParentElement(element);
            while (parent != null) {
                // This is the same walk as for stroke. The nearest g with any fill answer ends it,
                // so a group whose fill-opacity is 0 hides a fill set on a group further up. A
                // group with a positive fill-opacity and no fill gives null, and the climb goes
                // on.
                if (parent.getTagName().equals("g")) {
                    result = extractFillColorOrSentinel(parent);
                    if (result != null) {
                        break;
                    }
                }
                parent = getParentElement(parent);
            }
        }
        if (result == null) {
            logger.log(Level.FINEST, "No fill declared, defaulting to black per SVG spec");
            return Optional.of(Color.BLACK);
        }
        if (result == EXPLICIT_NONE) {
            logger.log(Level.FINEST, "Explicit fill:none, returning empty Optional");
            return Optional.empty();
        }
        return Optional.of(result);
    }
     /**
     * Internal sentinel-based extraction. Returns {@link #EXPLICIT_NONE} when the
     * element explicitly declares {@code fill="none"}, {@code fill="transparent"},
     * style {@code fill:none}/{@code fill:transparent}, or fill-opacity &le; 0.
     * Returns {@code null} when no fill declaration is found.
     */
    private Color extractFillColorOrSentinel(Element element) {
        // Check fill-opacity first
        String opacityAttr = element.getAttribute("fill-opacity");
        // Checked before fill, so fill-opacity="0" hides the element even when it has fill="red".
        // A positive opacity leaves the returned color opaque, and unparseable text is ignored.
        if (opacityAttr != null && !opacityAttr.isEmpty()) {
            if (!isValidOpacity(opacityAttr)) {
                return EXPLICIT_NONE;
            }
        }
        
        // Check fill attribute
        String fillAttr = element.getAttribute("fill");
        // A non-empty fill attribute ends the element's own lookup before the style attribute is
        // read. Only when parseColor throws does the helper's null send the caller on to the
        // groups.
        if (fillAttr != null && !fillAttr.isEmpty()) {
            return parseFillAttributeOrSentinel(fillAttr);
        }
        
        // Check style attribute
        String styleAttr = element.getAttribute("style");
        // A fill-opacity of 0 inside the style counts only when no fill attribute is present.
        if (styleAttr != null && !styleAttr.isEmpty()) {
            return extractFillColorFromStyleOrSentinel(styleAttr);
        }
        
        return null;
    }

    /**
     * True means the fill may still be drawn. Positive numbers and unparseable text give true;
     * zero, negatives and NaN give false. For example, '0' gives false, while '0.5' and 'abc' give
     * true.
     */
    private boolean isValidOpacity(String opacityAttr) {
        try {
            float opacity = Float.parseFloat(opacityAttr);
            return opacity > 0;
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Invalid fill-opacity value: {0}", opacityAttr);
            return true; // Continue checking fill attribute
        }
    }

    /**
     * Returns the sentinel for none or transparent in any letter case, and a parsed color
     * otherwise. It returns null only when parseColor throws.
     */
    private Color parseFillAttributeOrSentinel(String fillAttr) {
        if (fillAttr.equalsIgnoreCase("none") || fillAttr.equalsIgnoreCase("transparent")) {
            logger.log(Level.FINEST, "Found fill=''{0}''", fillAttr);
            return EXPLICIT_NONE;
        }

        try {
            Color fillColor = parseColor(fillAttr);
            logger.log(Level.FINEST, "Found fill color attribute: {0}", fillColor);
            return fillColor;
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.log(Level.WARNING, "Invalid fill color value: {0}", fillAttr);
            return null;
        }
    }

    /**
     * Parses the {@code style} attribute and extracts fill color and fill-opacity (sentinel variant).
     * A fill-opacity &le; 0 is treated as {@link #EXPLICIT_NONE} (fully transparent),
     * matching the behaviour for {@code fill="none"} and {@code fill:none}.
     */
    private Color extractFillColorFromStyleOrSentinel(String styleAttr) {
        String[] styles = styleAttr.split(";");
        Color foundColor = null;
        // The flag is collected over the whole loop instead of returning at once. A none or a zero
        // opacity anywhere in the style therefore wins over a fill color on either side of it.
        boolean explicitNone = false;

        for (String style : styles) {
            String[] keyValue = style.trim().split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                // Only a parseable value of 0 or below counts, so 'fill-opacity:0.3' leaves the
                // found color unchanged and opaque.
                if (key.equals("fill-opacity")) {
                    try {
                        float opacity = Float.parseFloat(value);
                        if (opacity <= 0) {
                            logger.log(Level.FINEST, "Found fill-opacity:0 in style");
                            explicitNone = true;
                        }
                    } catch (NumberFormatException e) {
                        logger.log(Level.WARNING, "Invalid fill-opacity value in style: {0}", value);
                    }
                } else if (key.equals("fill")) {
                    if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("transparent")) {
                        logger.log(Level.FINEST, "Found fill:{0} in style", value);
                        explicitNone = true;
                    } else {
                        try {
                            foundColor = parseColor(value);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            logger.log(Level.WARNING, "Invalid style fill color value: {0}", value);
                        }
                    }
                }
            }
        }

        if (explicitNone) {
            return EXPLICIT_NONE;
        }
        return foundColor;
    }
    /**
     * Parses a color string into a Java Color object.
     * Supports hex colors (#RRGGBB, #RGB), rgb() notation, and named colors.
     *
     * @param colorStr the color string to parse
     * @return the parsed Color, or Color.BLACK as default
     */
    private Color parseColor(String colorStr) {
        logger.log(Level.FINEST, "Parsing color: {0}", colorStr);
        
        if (colorStr == null || colorStr.equals("none") || colorStr.equals("transparent")) {
            return Color.BLACK;
        }

        // Handle hex colors
        if (colorStr.startsWith("#")) {
            // Any string starting with '#' is settled here. A malformed one becomes black rather
            // than being tried as another form.
            return parseHexColor(colorStr);
        }

        // Handle rgb() notation
        if (colorStr.startsWith("rgb(")) {
            // The prefix test is case-sensitive: 'RGB(255,0,0)' misses this branch, reaches the
            // named lookup as an unknown name, and becomes black.
            return parseRgbColor(colorStr);
        }

        // Handle named colors (simplified list)
        return parseNamedColor(colorStr);
    }

    /**
     * Parses hex color notation (#RRGGBB or #RGB).
     *
     * @param hexColor the hex color string (e.g., #FF0000 or #F00)
     * @return the parsed Color
     */
    private Color parseHexColor(String hexColor) {
        String hex = hexColor.substring(1); // Remove '#'
        
        // Expand 3-digit hex to 6-digit
        if (hex.length() == 3) {
            // Each digit is doubled, so '#F0A' becomes 'FF00AA', which is 255, 0, 170.
            char r = hex.charAt(0);
            char g = hex.charAt(1);
            char b = hex.charAt(2);
            hex = new String(new char[] {r, r, g, g, b, b});
        }

        try {
            // Hex lengths of 0, 1, 2, 4 and 5 run past the end and throw. Like non-hex digits,
            // which throw NumberFormatException, they fall to the catch and give black.
            int r = Integer.parseInt(hex.substring(0, 2), 16);
            int g = Integer.parseInt(hex.substring(2, 4), 16);
            int b = Integer.parseInt(hex.substring(4, 6), 16);
            return new Color(r, g, b);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            logger.log(Level.WARNING, "Failed to parse hex color: {0}", hexColor);
            return Color.BLACK;
        }
    }

    /**
     * Parses rgb() notation.
     *
     * @param rgbColor the rgb color string (e.g., rgb(255, 0, 0) or rgb(100%, 0%, 0%))
     * @return the parsed Color
     */
    private Color parseRgbColor(String rgbColor) {
        try {
            // Drops the four characters of 'rgb(' and the final character. The bare string 'rgb('
            // puts the end before the start, throws, and gives black.
            String values = rgbColor.substring(4, rgbColor.length() - 1); // Remove 'rgb(' and ')'
            String[] components = values.split(",");

            // Fewer than three comma-separated parts give black without a warning, so the
            // space-separated 'rgb(255 0 0)' is black. Parts beyond the third are not read.
            if (components.length >= 3) {
                int r = parseRgbComponent(components[0]);
                int g = parseRgbComponent(components[1]);
                int b = parseRgbComponent(components[2]);
                // Color rejects a component outside 0 to 255 with IllegalArgumentException, which
                // the catch turns into black, so 'rgb(300,0,0)' gives black. A malformed number
                // also lands there, as NumberFormatException is an IllegalArgumentException.
                return new Color(r, g, b);
            }
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            logger.log(Level.WARNING, "Failed to parse RGB color: {0}", rgbColor);
        }

        return Color.BLACK;
    }

    /**
     * Parses a single RGB component (0-255 or 0%-100%).
     *
     * @param component the color component string
     * @return the component value as an int (0-255)
     */
    private int parseRgbComponent(String component) {
        component = component.trim();

        if (component.endsWith("%")) {
            // A percentage maps onto 0 to 255 with rounding: '50%' gives 0.5 × 255 = 127.5, which
            // rounds to 128. Anything above 100% exceeds 255 and is rejected by the Color
            // constructor in the caller.
            float percent = Float.parseFloat(component.substring(0, component.length() - 1)) / 100.0f;
            return Math.round(percent * 255);
        } else {
            // Accepts only whole numbers; '12.5' throws NumberFormatException.
            return Integer.parseInt(component);
        }
    }

    /**
     * Parses named colors (simplified subset of SVG color keywords).
     *
     * @param colorName the color name (e.g., "black", "red", "blue")
     * @return the parsed Color, or Color.BLACK if not recognized
     */
    private Color parseNamedColor(String colorName) {
        // SVG color keywords (subset of commonly used colors)
        switch (colorName.toLowerCase()) {
            // toLowerCase makes the match ignore case, so 'Red' works. Where an AWT constant is
            // used, its RGB value equals the SVG keyword's, for example lime is Color.GREEN (0,
            // 255, 0), while green is built as (0, 128, 0).
            case "black": return Color.BLACK;
            case "silver": return new Color(192, 192, 192);
            case "gray": return Color.GRAY;
            case "white": return Color.WHITE;
            case "maroon": return new Color(128, 0, 0);
            case "red": return Color.RED;
            case "purple": return new Color(128, 0, 128);
            case "fuchsia": return Color.MAGENTA;
            case "green": return new Color(0, 128, 0);
            case "lime": return Color.GREEN;
            case "olive": return new Color(128, 128, 0);
            case "yellow": return Color.YELLOW;
            case "navy": return new Color(0, 0, 128);
            case "blue": return Color.BLUE;
            case "teal": return new Color(0, 128, 128);
            case "aqua": return Color.CYAN;
            // Every name not listed above lands here, including currentColor.
            default:
                logger.log(Level.WARNING, "Unknown color name: {0}, defaulting to black", colorName);
                return Color.BLACK;
        }
    }

    /**
     * Gets the parent element of the given element, or null if none exists.
     *
     * @param element the element to get parent of
     * @return the parent element, or null
     */
    private Element getParentElement(Element element) {
        // The parent of the document element is the Document node, which is not an Element, so the
        // climb ends there. A detached element has a null parent and also ends the climb.
        if (element.getParentNode() != null && element.getParentNode() instanceof Element) {
            return (Element) element.getParentNode();
        }
        return null;
    }

}
