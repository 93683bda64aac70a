/*
 * Builds a java.awt.BasicStroke from an SVG DOM element's stroke settings. createStrokeFromElement
 * resolves width, line join, line cap and dash pattern separately. Each lookup checks the element
 * first, then climbs through enclosing <g> ancestors. The climb stops at the first non-<g>
 * ancestor or at the document root, and a fixed default is used if nothing is found. On each
 * element a dedicated attribute such as stroke-width is read before the inline style declaration.
 * The only shared state is the static logger, so calls do not depend on one another or on order.
 */
package net.bravavia.draw.svg;

import java.awt.BasicStroke;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * The class has no instance fields, and createStrokeFromElement is its only non-private method.
 * All other methods are helpers that read only the element or string passed to them.
 */
public class StrokeUtils {
    /**
     * Messages are FINEST except WARNING for unparsable numbers and unrecognised join or cap
     * names, so normal resolution stays silent unless FINEST is enabled.
     */
    private static final Logger logger = Logger.getLogger(StrokeUtils.class.getName());
    
    /**
     * Extracts stroke width from a given element.
     *
     * @param element the SVG element to extract the stroke width from
     * @return the extracted stroke width, or 1.0f if not found
     */
    private float extractStrokeWidth(Element element) {
        logger.finest("Extracting stroke width");
        
        Element currentElement = element;
        
        // The starting element is checked whatever its tag; only ancestors must be <g>. For a
        // <path> inside <g stroke-width="3"> inside <svg>, the path gives -1, the group gives 3,
        // and the <svg> is never read.
        while (currentElement != null) {
            float strokeWidth = extractStrokeWidthFromElement(currentElement, currentElement == element);
            
            // Zero counts as found, so stroke="none" on the element stops the climb and overrides
            // a width set on a parent group. A negative result, including a parsed width such as
            // "-2", counts as not found and the search moves on.
            if (strokeWidth >= 0) {
                return strokeWidth;
            }
            
            // Try to get the parent element
            currentElement = getParentElement(currentElement);

            // Only continue if the parent exists and it's a group (<g>) element
            if (currentElement != null && !currentElement.getTagName().equals("g")) {
                currentElement = null; // Stop if we encounter a non-group parent like <svg>
            }
        }
        
        // Return a default value if not found
        logger.log(Level.FINEST, "Using default stroke width: {0}", 1.0f);
        // This default and the >= 0 test above keep the returned width non-negative, a value
        // BasicStroke accepts.
        return 1.0f;
    }
     
    /**
     * Extracts stroke width from either the element or its parent group
     * 
     * @param element The SVG element to extract the stroke width from
     * @param isCurrentElement true if extracting from the element itself, 
     *                         false if extracting from parent group
     * @return The extracted stroke width, or -1.0f if no width found
     */
    private float extractStrokeWidthFromElement(Element element, boolean isCurrentElement) {
        // Used only to label log messages; it does not change the lookup.
        String source = isCurrentElement ? "element" : "parent group";
        
        // Check if the stroke attribute is "none"
        String strokeAttr = element.getAttribute("stroke");
        
        // Checked before stroke-width, so stroke="none" with stroke-width="4" on the same element
        // yields 0, not 4. The comparison is case-sensitive, so "None" is not recognised here.
        if (strokeAttr != null && (strokeAttr.equals("none") || strokeAttr.equals("transparent"))) {
            logger.log(Level.FINEST, "Stroke set to none or transparent on {0}", source);
            return 0.0f; // Zero width for a stroke that won't be drawn
        }
        
        // Check for stroke-width attribute
        String strokeWidthAttr = element.getAttribute("stroke-width");

        // DOM getAttribute returns an empty string for an absent attribute, so the isEmpty test is
        // what detects absence.
        if (strokeWidthAttr != null && !strokeWidthAttr.isEmpty()) {
            try {
                // Float.parseFloat accepts plain numbers such as "2.5" but throws on unit suffixes
                // such as "2px". That case is logged and falls through to the style check.
                float width = Float.parseFloat(strokeWidthAttr);
                logger.log(Level.FINEST, "Found stroke width on {0}: {1}", 
                        new Object[]{source, width});
                return width;
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Invalid stroke-width value: {0}", strokeWidthAttr);
            }
        }

        // Check style attribute for stroke-width
        String styleAttr = element.getAttribute("style");

        // Reached only when stroke is not none or transparent and stroke-width is absent or
        // unparsable.
        if (styleAttr != null && !styleAttr.isEmpty()) {
            logger.log(Level.FINEST, "Checking style attribute for stroke-width: {0}", styleAttr);
            float styleWidth = extractStrokeWidthFromStyle(styleAttr);
            
            // A style width of 0 is accepted as found, matching the attribute path; -1 means the
            // style had no usable declaration.
            if (styleWidth >= 0) {
                logger.log(Level.FINEST, "Found stroke width in style: {0}", styleWidth);
                return styleWidth;
            }
        }

        // No width found in this element
        return -1.0f;
    }

    /**
     * Extracts stroke width from CSS style attribute.
     * 
     * @param styleAttr The CSS style attribute value
     * @return The extracted stroke width, or -1 if not found
     */
    private float extractStrokeWidthFromStyle(String styleAttr) {
        // Declarations are scanned in order and the first decisive one wins.
        // "stroke:none;stroke-width:3" yields 0, while "stroke-width:3;stroke:none" yields 3.
        String[] styles = styleAttr.split(";");

        for (String style : styles) {
            // Splitting on every colon means a value that itself contains a colon produces more
            // than two parts and is ignored. An empty segment, such as the one after a trailing
            // semicolon, also fails the length test.
            String[] keyValue = style.trim().split(":");
            
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                
                if (key.equals("stroke") && (value.equals("none") || value.equals("transparent"))) {
                    logger.log(Level.FINEST, "Style stroke set to none or transparent, setting stroke width to 0");
                    return 0.0f;
                } else if (key.equals("stroke-width")) {
                    // An unparsable value is logged and the loop continues, so a later
                    // stroke-width declaration in the same style can still supply the width.
                    try {
                        return Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        logger.log(Level.WARNING, "Invalid style stroke-width value: {0}", value);
                    }
                }
            }
        }
        
        return -1.0f;
    }
    
    /**
     * Extracts stroke line join style from a given element.
     * 
     * @param element The SVG element to extract the line join style from
     * @return The extracted line join style, or the default join style if not found
     */
    private int extractStrokeLineJoin(Element element) {
        logger.finest("Extracting stroke line join");
        
        Element currentElement = element;
        
        // Uses the same climb as extractStrokeWidth: the element itself, then enclosing <g>
        // ancestors only.
        while (currentElement != null) {
            int lineJoin = extractStrokeLineJoinFromElement(currentElement, currentElement == element);
            
            // parseLineJoin never returns a negative value. Any stroke-linejoin present on an
            // element therefore ends the climb, even an unrecognised one such as "arcs". That case
            // gives JOIN_MITER rather than a parent group's join.
            if (lineJoin >= 0) {
                return lineJoin;
            }
            
            // Try to get the parent element
            currentElement = getParentElement(currentElement);

            // Only continue if the parent exists and it's a group (<g>) element
            if (currentElement != null && !currentElement.getTagName().equals("g")) {
                currentElement = null; // Stop if we encounter a non-group parent like <svg>
            }
        }
        
        // Return a default value if not found
        logger.log(Level.FINEST, "Using default line join: {0}", BasicStroke.JOIN_MITER);
        // The same default is used for unknown names in parseLineJoin, so an absent join and an
        // unrecognised one produce the same stroke.
        return BasicStroke.JOIN_MITER;
    }
    
    /**
     * Extracts stroke line join style from either the element or its parent group
     * 
     * @param element The SVG element to extract the line join style from
     * @param isCurrentElement true if extracting from the element itself, 
     *                         false if extracting from parent group
     * @return The extracted line join style, or -1 if no style found
     */
    private int extractStrokeLineJoinFromElement(Element element, boolean isCurrentElement) {
        String source = isCurrentElement ? "element" : "parent group";
        
        // Check stroke-linejoin attribute
        String lineJoinAttr = element.getAttribute("stroke-linejoin");

        // The attribute takes precedence over a stroke-linejoin declared in the same element's
        // style attribute.
        if (lineJoinAttr != null && !lineJoinAttr.isEmpty()) {
            int lineJoin = parseLineJoin(lineJoinAttr);
            logger.log(Level.FINEST, "Found line join on {0}: {1}", 
                    new Object[]{source, lineJoinAttr});
            return lineJoin;
        }

        // Check style attribute
        String styleAttr = element.getAttribute("style");

        if (styleAttr != null && !styleAttr.isEmpty()) {
            logger.log(Level.FINEST, "Checking style attribute for line join on {0}: {1}", 
                    new Object[]{source, styleAttr});
            int styleLineJoin = extractLineJoinFromStyle(styleAttr);
            
            // This test fails only when the style has no stroke-linejoin declaration at all,
            // because a declared value always maps to a join constant.
            if (styleLineJoin >= 0) {
                logger.log(Level.FINEST, "Found line join in style: {0}", styleLineJoin);
                return styleLineJoin;
            }
        }

        // No line join style found in this element
        return -1;
    }
    
    /**
     * Extracts line join style from CSS style attribute.
     * 
     * @param styleAttr The CSS style attribute value
     * @return The extracted line join style, or -1 if not found
     */
    private int extractLineJoinFromStyle(String styleAttr) {
        String[] styles = styleAttr.split(";");

        for (String style : styles) {
            String[] keyValue = style.trim().split(":");
            
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                
                // Returns on the first stroke-linejoin declaration; later duplicates in the same
                // style are ignored.
                if (key.equals("stroke-linejoin")) {
                    return parseLineJoin(value);
                }
            }
        }
        
        return -1;
    }
     
    /**
     * Parses a line join style string and returns the corresponding integer constant.
     * 
     * @param lineJoin The line join style string
     * @return The corresponding integer constant
     */
    private int parseLineJoin(String lineJoin) {
        // Null maps to the same default as an unrecognised name, so this method always returns one
        // of the three join constants.
        if (lineJoin == null) {
            return BasicStroke.JOIN_MITER;
        }
        
        // Lowercasing makes matching case-insensitive, so "BEVEL" gives JOIN_BEVEL.
        switch (lineJoin.toLowerCase()) {
            case "miter":
                return BasicStroke.JOIN_MITER;
            case "round":
                return BasicStroke.JOIN_ROUND;
            case "bevel":
                return BasicStroke.JOIN_BEVEL;
            default:
                logger.log(Level.WARNING, "Unknown line join: {0}, defaulting to miter", lineJoin);
                return BasicStroke.JOIN_MITER;
        }
    }
        
    /**
     * Extracts stroke line cap style from a given element.
     * 
     * @param element The SVG element to extract the line cap style from
     * @return The extracted line cap style, or the default line cap style if not found
     */
    private int extractStrokeLineCap(Element element) {
        logger.finest("Extracting stroke line cap");
        
        Element currentElement = element;
        
        while (currentElement != null) {
            int lineCap = extractStrokeLineCapFromElement(currentElement, currentElement == element);
            
            // As with joins, parseLineCap never returns a negative value. Any stroke-linecap on an
            // element stops the climb, even an unrecognised value, which becomes CAP_BUTT.
            if (lineCap >= 0) {
                return lineCap;
            }
            
            // Try to get the parent element
            currentElement = getParentElement(currentElement);

            // Only continue if the parent exists and it's a group (<g>) element
            if (currentElement != null && !currentElement.getTagName().equals("g")) {
                currentElement = null; // Stop if we encounter a non-group parent like <svg>
            }
        }
        
        // Return a default value if not found
        logger.log(Level.FINEST, "Using default line cap: {0}", BasicStroke.CAP_BUTT);
        // CAP_BUTT is also the result for unknown names, so an absent cap and an unrecognised cap
        // give the same stroke.
        return BasicStroke.CAP_BUTT;
    }
    
    /**
     * Extracts stroke line cap style from either the element or its parent group
     * 
     * @param element The SVG element to extract the line cap style from
     * @param isCurrentElement true if extracting from the element itself, 
     *                         false if extracting from parent group
     * @return The extracted line cap style, or -1 if no style found
     */
    private int extractStrokeLineCapFromElement(Element element, boolean isCurrentElement) {
        String source = isCurrentElement ? "element" : "parent group";
        
        // Check stroke-linecap attribute
        String lineCapAttr = element.getAttribute("stroke-linecap");

        // The attribute takes precedence over a stroke-linecap inside the same element's style
        // attribute.
        if (lineCapAttr != null && !lineCapAttr.isEmpty()) {
            int lineCap = parseLineCap(lineCapAttr);
            logger.log(Level.FINEST, "Found line cap on {0}: {1}", 
                    new Object[]{source, lineCapAttr});
            return lineCap;
        }

        // Check style attribute
        String styleAttr = element.getAttribute("style");

        if (styleAttr != null && !styleAttr.isEmpty()) {
            logger.log(Level.FINEST, "Checking style attribute for line cap on {0}: {1}", 
                    new Object[]{source, styleAttr});
            int styleLineCap = extractLineCapFromStyle(styleAttr);
            
            if (styleLineCap >= 0) {
                logger.log(Level.FINEST, "Found line cap in style: {0}", styleLineCap);
                return styleLineCap;
            }
        }

        // No line cap style found in this element
        return -1;
    }
    
    /**
     * Extracts line cap style from CSS style attribute.
     * 
     * @param styleAttr The CSS style attribute value
     * @return The extracted line cap style, or -1 if not found
     */
    private int extractLineCapFromStyle(String styleAttr) {
        String[] styles = styleAttr.split(";");

        for (String style : styles) {
            String[] keyValue = style.trim().split(":");
            
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                
                // The first stroke-linecap declaration wins, and its value is resolved through
                // parseLineCap, so it always yields a constant.
                if (key.equals("stroke-linecap")) {
                    return parseLineCap(value);
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Parses a line cap style string and returns the corresponding integer constant.
     * 
     * @param lineCap The line cap style string
     * @return The corresponding integer constant
     */
    private int parseLineCap(String lineCap) {
        // Null maps to the same default as an unrecognised name, so the result is always one of
        // the three cap constants.
        if (lineCap == null) {
            return BasicStroke.CAP_BUTT;
        }
        
        // Matching is case-insensitive after lowercasing: "Round" gives CAP_ROUND.
        switch (lineCap.toLowerCase()) {
            case "butt":
                return BasicStroke.CAP_BUTT;
            case "round":
                return BasicStroke.CAP_ROUND;
            case "square":
                return BasicStroke.CAP_SQUARE;
            default:
                logger.log(Level.WARNING, "Unknown line cap: {0}, defaulting to butt", lineCap);
                return BasicStroke.CAP_BUTT;
        }
    }
    
    /**
     * Creates a BasicStroke from a given element.
     * 
     * @param element The SVG element to create the stroke from
     * @return The created BasicStroke
     */
    protected BasicStroke createStrokeFromElement(Element element) {
        logger.finest("Creating BasicStroke from SVG element");

        // Extract stroke width and other stroke properties
        float strokeWidth = extractStrokeWidth(element);
        int strokeLineJoin = extractStrokeLineJoin(element);
        int strokeLineCap = extractStrokeLineCap(element);
        float[] dashArray = extractStrokeDashArray(element);
        // The dash phase is fixed at 0 for every element, so every dash pattern starts at its
        // first entry.
        float dashPhase = 0.0f;
        
        // Default miter limit
        float miterLimit = 10.0f;

        // Null means no usable pattern was found on the element or any enclosing group, so a solid
        // stroke is built instead.
        if (dashArray != null) {
            logger.log(Level.FINEST, "Creating dashed stroke with width={0}, cap={1}, join={2}, dash pattern length={3}",
                new Object[]{strokeWidth, strokeLineCap, strokeLineJoin, dashArray.length});
            return new BasicStroke(
                strokeWidth, 
                strokeLineCap, 
                strokeLineJoin, 
                miterLimit,
                dashArray, 
                dashPhase
            );
        } else {
            logger.log(Level.FINEST, "Creating solid stroke with width={0}, cap={1}, join={2}",
                new Object[]{strokeWidth, strokeLineCap, strokeLineJoin});
            // The three-argument BasicStroke constructor also uses a miter limit of 10, so solid
            // and dashed strokes miter alike.
            return new BasicStroke(
                strokeWidth, 
                strokeLineCap, 
                strokeLineJoin
            );
        }
    }

    /**
     * Extracts the stroke dash array from the given SVG element.
     * 
     * @param element the SVG element to extract the stroke dash array from
     * @return the stroke dash array as an array of floats, or null if not found
     */
    private float[] extractStrokeDashArray(Element element) {
        logger.finest("Extracting stroke dash array");
        
        // First, check the element itself, then traverse the hierarchy
        Element currentElement = element;
        
        // Traverse the element hierarchy until we find a dash array or reach a non-group parent
        while (currentElement != null) {
            // Try to extract dash array from the current element
            float[] dashArray = extractStrokeDashArrayFromElement(currentElement, currentElement == element);
            
            if (dashArray != null) {
                return dashArray;
            }
            
            // Try to get the parent element
            currentElement = getParentElement(currentElement);

            // Only continue if parent exists and is a group element
            if (currentElement != null && !currentElement.getTagName().equals("g")) {
                currentElement = null; // Stop if we encounter a non-group parent like <svg>
            }
        }
        
        // If no dash array found, return null
        return null;
    }
    
    /**
     * Extracts stroke dash array from either the element or its parent group.
     * 
     * @param element The SVG element to extract the dash array from
     * @param isCurrentElement true if extracting from the element itself, 
     *                         false if extracting from parent group
     * @return The extracted stroke dash array, or null if not found in that element
     */
    private float[] extractStrokeDashArrayFromElement(Element element, boolean isCurrentElement) {
        String source = isCurrentElement ? "element" : "parent group";
        
        // Check stroke-dasharray attribute
        String dashArrayAttr = element.getAttribute("stroke-dasharray");
        // "none" is skipped like an absent attribute, so the climb continues and a parent group's
        // pattern can still apply.
        if (dashArrayAttr != null && !dashArrayAttr.isEmpty() && !dashArrayAttr.equals("none")) {
            logger.log(Level.FINEST, "Found dash array on {0}: {1}", 
                    new Object[]{source, dashArrayAttr});
            // If the attribute is present but parseDashArray returns null, that null is returned
            // at once. This element's style attribute is then never read and the climb moves to
            // the parent group.
            return parseDashArray(dashArrayAttr);
        }
        
        // Check style attribute
        String styleAttr = element.getAttribute("style");
        if (styleAttr != null && !styleAttr.isEmpty()) {
            logger.log(Level.FINEST, "Checking style attribute for dash array on {0}: {1}", 
                    new Object[]{source, styleAttr});
            float[] dashArray = extractDashArrayFromStyle(styleAttr);
            
            if (dashArray != null) {
                logger.log(Level.FINEST, "Found dash array in style");
                return dashArray;
            }
        }
        
        // No dash array found in this element
        return null;
    }
    
    /**
     * Extracts stroke dash array from CSS style attribute.
     * 
     * @param styleAttr The CSS style attribute value
     * @return The extracted stroke dash array, or null if not found
     */
    private float[] extractDashArrayFromStyle(String styleAttr) {
        String[] styles = styleAttr.split(";");
        
        for (String style : styles) {
            String[] keyValue = style.trim().split(":");
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();

                // A "none" declaration is skipped rather than returned, so a later
                // stroke-dasharray declaration in the same style can still be used.
                if (key.equals("stroke-dasharray") && !value.equals("none")) {
                    return parseDashArray(value);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Parses a string representation of a dash array into a float array.
     * 
     * @param dashArrayStr The string representation of the dash array
     * @return The parsed dash array as a float array, or null if parsing fails
     */
    private float[] parseDashArray(String dashArrayStr) {
        logger.log(Level.FINEST, "Parsing dash array: {0}", dashArrayStr);
        
        try {
            // Split by comma or space
            String[] parts = dashArrayStr.trim().split("[ ,]+");
            float[] dashArray = new float[parts.length];
            
            for (int i = 0; i < parts.length; i++) {
                dashArray[i] = Float.parseFloat(parts[i]);
            }
            
            // Validate dash array (must contain at least one positive number and no negative one)
            boolean hasPositiveValue = false;

            for (float value : dashArray) {
                if (value < 0) {
                    return null;
                }
                if (value > 0) {
                    hasPositiveValue = true;
                }
            }
            
            return (!hasPositiveValue || dashArray.length == 0) ? null : dashArray;
        } catch (NumberFormatException e) {
            // One bad number discards the whole pattern: "5 x 3" gives null rather than a partial
            // array.
            logger.log(Level.WARNING, "Failed to parse dash array: {0}", dashArrayStr);
            return null;
        }
    }

    /**
     * Gets the parent element of a given element.
     *
     * @param element The SVG element to get the parent of.
     * @return The parent element, or null if not found.
     */
    private Element getParentElement(Element element) {
        // A node whose parent is the Document, or a node with no parent, gets null, which ends
        // every climb at the root.
        if (element.getParentNode() != null && element.getParentNode() instanceof Element) {
            return (Element) element.getParentNode();
        }
        
        return null;
    }
}
