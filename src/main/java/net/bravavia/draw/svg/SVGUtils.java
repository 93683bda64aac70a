/*
 * Imports an SVG drawing onto the canvas as one group of vector figures. Each public parseSVG
 * entry loads a Batik document from a file, a character stream or a classpath resource. It
 * rewrites shapes to paths, copies computed CSS onto elements as attributes, and passes the
 * document to the protected parseSVG. That method collects rendered path elements, reads their
 * colours and strokes, and combines each path's ancestor transforms with the document's viewport
 * mapping. Each path's data is split into sub-paths, either one composite path or separate pieces
 * sorted into outer and hole lists by bounding-box area, and every sub-path becomes an Edge in a
 * Grouped. The group is scaled, moved to the shifted offset, and handed to the view on the Swing
 * event thread; shifted persists between calls and grows by 20 after each import.
 */
package net.bravavia.draw.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.MainFrame;
import net.bravavia.draw.geom.Edge;
import net.bravavia.draw.geom.FigureType;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.util.NanoClock;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.css.engine.CSSEngine;
import org.apache.batik.css.engine.CSSStylableElement;
import org.apache.batik.css.engine.value.Value;
import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;
import org.apache.batik.parser.AWTTransformProducer;
import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PathParser;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class SVGUtils {
    /**
     * Supplies the fill colour used in fill mode and the fitScale factor used for ordinary
     * imports.
     */
    private final DrawingCanvas canvas;

    /**
     * Receives the finished group, but only inside the invokeLater task at the end of the
     * protected parseSVG.
     */
    private final CanvasView view;

    /**
     * Top-left offset in canvas units for the next imported group. It starts at 20, can be
     * replaced by the resource entry point, and grows by 20 after every import so that successive
     * groups are staggered rather than stacked.
     */
    private double shifted;

    private final StrokeUtils strokeUtils;

    private final ColorUtils colorUtils;

    /**
     * Used only to time the import stages for logging; it has no effect on the geometry produced.
     */
    private final Clock clock;

    /**
     * Rounds the total elapsed milliseconds to three significant figures, half up, for the log.
     * For example, 12345 ms becomes 12300 and is printed with UK grouping as "12,300".
     */
    private final MathContext mathContext;

    /**
     * Element local names whose subtrees hold non-rendered content.
     */
    private static final Set<String> NON_RENDERED_CONTAINERS =
            Set.of("defs", "clipPath", "mask", "marker", "pattern", "symbol");

    private static final Logger logger = Logger.getLogger(SVGUtils.class.getName());

    /**
     * SVG/CSS user units are CSS pixels (96 per inch) and PostScript points are
     * 1/72 of an inch, so one point is 4/3 of a user unit.
     */
    private static final double PIXELS_PER_POINT = 4D / 3D;

    /**
     * User units per absolute SVG length unit, per the SVG/CSS specs.
     */
    private static final Map<String, Double> UNIT_PIXELS = Map.of(
            "px", 1D,
            "pt", PIXELS_PER_POINT,
            "pc", 16D,
            "mm", 3.7795275590551185,
            "cm", 37.79527559055118,
            "q", 0.9448818897637796,
            "in", 96D);

    /**
     * Takes the canvas and its view from the frame once, so both must already exist when this
     * object is built.
     */
    public SVGUtils(MainFrame application) {
        canvas = application.getCanvas();
        view = canvas.getView();
        shifted = 20;
        strokeUtils = new StrokeUtils();
        colorUtils = new ColorUtils();
        clock = new NanoClock();
        mathContext = new MathContext(3, RoundingMode.HALF_UP);
    }

    /**
     * The document is created from the file's URI, so it has a base location. Flattening runs
     * after shape normalisation, so the path elements produced by normalisation also receive
     * computed style attributes. Passing false means colours come from the SVG and the canvas
     * chooses the scale.
     */
    public void parseSVG(File file) throws IOException {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        SVGOMDocument document = (SVGOMDocument) factory.createSVGDocument(file.toURI().toString());
        // Normalise non-path shapes/images to equivalent paths and inline CSS
        // before dispatch, so handlePath only ever sees ordinary paths.
        new NormaliseShapes().normalise(document.getDocumentElement());
        normalizeCssAttributes(document);
        parseSVG(document, false);
    }

    /**
     * Same pipeline as the file entry point, but no document URI is passed to the factory.
     */
    public void parseSVG(Reader reader) throws IOException {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        SVGOMDocument document = (SVGOMDocument) factory.createSVGDocument(null, reader);
        new NormaliseShapes().normalise(document.getDocumentElement());
        normalizeCssAttributes(document);
        parseSVG(document, false);
    }

    /**
     * Copies each element's computed presentation style (cascaded CSS plus any
     * {@code style} attribute) onto the element as first-class attributes, so the
     * per-shape readers (fill, stroke, stroke-width, line caps/joins, miter, dash)
     * capture CSS-defined appearance. Performs a throwaway GVT build to create the
     * CSS engine.
     */
    private void normalizeCssAttributes(SVGOMDocument document) {
        // This minimal bridge setup exists only so that a GVT build can attach a CSS engine to the
        // document; the graphics tree it builds is discarded.
        UserAgentAdapter userAgent = new UserAgentAdapter();
        DocumentLoader loader = new DocumentLoader(userAgent);
        BridgeContext ctx = new BridgeContext(userAgent, loader);
        // A static context avoids wiring live document-mutation listeners; the
        // resolved attributes are read-only for this one-shot build.
        ctx.setDynamicState(BridgeContext.STATIC);
        try {
            // The build is run for its side effect of creating the document's CSS engine. The null
            // check on the next lines skips flattening when no engine was attached.
            new GVTBuilder().build(ctx, document);
            CSSEngine engine = document.getCSSEngine();
            if (engine != null) {
                flattenStyles(document.getDocumentElement(), engine);
            }
        } finally {
            // Disposing in finally releases the bridge context even when the build throws; the
            // exception still reaches the caller.
            ctx.dispose();
        }
    }

    /**
     * Re-materialises each styled element's resolved values as explicit
     * attributes; the {@code style} and {@code class} attributes are then dropped
     * so the readers see attributes only.
     */
    private void flattenStyles(Element element, CSSEngine engine) {
        if (element == null || engine == null) {
            return;
        }
        // Only CSS-stylable elements are rewritten, but children of every element are still
        // visited. Every property the engine knows is written whenever it has a computed value,
        // including inherited and default ones, not just those the author set. This is why a
        // display value set in CSS is later visible to isNotRendered as an attribute.
        if (element instanceof CSSStylableElement stylable) {
            int n = engine.getNumberOfProperties();
            for (int i = 0; i < n; i++) {
                Value v = engine.getComputedStyle(stylable, null, i);
                if (v != null) {
                    element.setAttribute(engine.getPropertyName(i), v.getCssText());
                }
            }
            // The style and class attributes are removed only after this element's values have
            // been read, so the explicit attributes become the only source the per-shape readers
            // consult.
            element.removeAttribute("style");
            element.removeAttribute("class");
        }
        // The walk is depth-first in document order and descends only into element children, so
        // text and comment nodes are ignored.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element childElement) {
                flattenStyles(childElement, engine);
            }
        }
    }

    /**
     * Loads a bundled resource from the /svg/ classpath folder and imports it in fill mode. In
     * fill mode every figure takes the canvas fill colour and the group is scaled to a height of
     * 48. The supplied offset replaces shifted before the import begins. IOExceptions are logged
     * rather than thrown.
     */
    public void parseSVG(String filename, double shifted) {
        this.shifted = shifted;
        try (InputStream in = getClass().getResourceAsStream("/svg/" + filename)) {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            SVGOMDocument document = (SVGOMDocument) factory.createSVGDocument(null, in);
            // Normalise non-path shapes/images to equivalent paths and inline CSS
            // before dispatch, so handlePath only ever sees ordinary paths.
            new NormaliseShapes().normalise(document.getDocumentElement());
            normalizeCssAttributes(document);
            parseSVG(document, true);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error reading SVG file: {0}", filename);
            logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Works in two passes. The first pass turns every path into sub-path records, so the total
     * figure count is known for logging. The second pass builds one Edge per record and adds it to
     * the group. The group's bounds are read only after every figure has been added.
     */
    protected void parseSVG(SVGDocument document, boolean fill) throws IOException {
        Instant startTime = Instant.now(clock);
        Element root = document.getDocumentElement();
        // Only elements named path are gathered. Any other shape is imported only in the path form
        // that normalisation produced for it.
        List<Element> paths = collectByLocalName(root, "path");
        int pathCount = paths.size();
        logger.log(Level.FINE, "parseSVG: starting, fill={0}, paths={1}", new Object[]{fill, pathCount});
        // The canvas colour is read once, so every figure in a fill-mode import shares the same
        // value.
        Color canvasFillColor = fill ? canvas.getFillColor() : null;
        // Fully transparent white, used for paths that have no fill.
        Color transparentFill = new Color(1f, 1f, 1f, 0f);
        Grouped group = new Grouped();
        List<List<SubPathInfo>> subPaths = new ArrayList<>(pathCount);
        // The enclosing document's user-space mapping (width/height + viewBox).
        // Concatenated outside each path's own accumulated transform so the
        // coordinates land on the canvas at their intended size.
        AffineTransform viewport = getViewportTransform(root);
        Instant parseStart = Instant.now(clock);
        for (int i = 0; i < pathCount; i++) {
            Element path = paths.get(i);
            Color strokeColor = colorUtils.extractStrokeColor(path);
            Color fillColor = colorUtils.extractFillColor(path).orElse(null);
            Stroke stroke = strokeUtils.createStrokeFromElement(path);
            AffineTransform transform = getPathTransform(path);
            // preConcatenate makes the viewport mapping apply after the path's own and ancestor
            // transforms. For example, a path scale of 2 under a viewport scale of 0.5 gives a net
            // scale of 1.
            transform.preConcatenate(viewport);
            // The stroke is scaled with the same combined transform because the transform is baked
            // into the path coordinates while the stroke is kept separately. A 1-unit line under a
            // uniform scale of 3 becomes 3 units wide.
            stroke = scaleStroke(stroke, transform);
            // The list is empty when d is missing or fails to parse on the separate-path route. An
            // empty list adds no figures but still counts as a path group in the log.
            subPaths.add(handlePathWithInfo(path, strokeColor, fillColor, stroke, transform));
        }
        long parseMs = Duration.between(parseStart, Instant.now(clock)).toMillis();
        int totalSubPaths = subPaths.stream().mapToInt(List::size).sum();
        logger.log(Level.FINE, "parseSVG: parsed {0} paths -> {1} subpaths in {2}ms",
                new Object[]{pathCount, totalSubPaths, parseMs});
        Instant figureStart = Instant.now(clock);
        int figureIndex = 0;
        int pathGroupIndex = 0;
        for (List<SubPathInfo> subPathInfos : subPaths) {
            logger.log(Level.FINER, "parseSVG: path group {0}/{1}, {2} subpath(s)",
                    new Object[]{pathGroupIndex, pathCount, subPathInfos.size()});
            for (SubPathInfo subPathInfo : subPathInfos) {
                logger.log(Level.FINEST, "parseSVG: figure {0}/{1} stroke={2} fill={3}",
                        new Object[]{figureIndex, totalSubPaths,
                                subPathInfo.getStrokeColor(), subPathInfo.getFillColor()});
                Edge figure = new Edge(FigureType.VECTOR);
                AffineTransform at = subPathInfo.getTransform();
                Instant transformStart = Instant.now(clock);
                // The path is copied before transforming so the Path2D held by the SubPathInfo is
                // left unchanged. Because the transform is applied to the copy's coordinates, the
                // figure carries no separate transform.
                Path2D.Double transformedPath = new Path2D.Double(subPathInfo.getPath2D());
                transformedPath.transform(at);
                figure.setPath(transformedPath);
                logger.log(Level.FINEST, "parseSVG: figure {0} path copy+transform {1}ms",
                        new Object[]{figureIndex, Duration.between(transformStart, Instant.now(clock)).toMillis()});
                // Without fill the paint comes from the parsed SVG; with fill every
                // figure takes the canvas fill colour.
                if (!fill) {
                    figure.setColor(subPathInfo.getStrokeColor());
                } else {
                    figure.setColor(canvasFillColor);
                }
                figure.setStroke(subPathInfo.getStroke());
                // Three cases are handled. An SVG fill gives that colour at transparency 100. No
                // SVG fill gives fully transparent white at transparency 0. Fill mode overrides
                // both with the canvas colour at transparency 100; its condition covers the only
                // case left.
                if (!fill && subPathInfo.getFillColor() != null) {
                    figure.setFillColor(subPathInfo.getFillColor());
                    figure.setTransparency(100);
                } else if (!fill && subPathInfo.getFillColor() == null) {
                    figure.setFillColor(transparentFill);
                    figure.setTransparency(0);
                } else if (fill) {
                    figure.setFillColor(canvasFillColor);
                    figure.setTransparency(100);
                }
                Instant endPointsStart = Instant.now(clock);
                // Runs after setPath and before the figure joins the group. The start and end
                // points logged next are read only after this call.
                figure.setEndPoints();
                logger.log(Level.FINEST, "parseSVG: figure {0} setEndPoints {1}ms bounds=[{2},{3},{4},{5}]",
                        new Object[]{figureIndex,
                                Duration.between(endPointsStart, Instant.now(clock)).toMillis(),
                                figure.getStart().x, figure.getStart().y,
                                figure.getEnd().x, figure.getEnd().y});
                group.addDrawItem(figure);
                figureIndex++;
                // Progress is logged every 100 figures. figureIndex is at least 100 here, so the
                // integer average, for example 250 ms / 100 = 2 ms, never divides by zero.
                if (figureIndex % 100 == 0) {
                    long elapsedMs = Duration.between(figureStart, Instant.now(clock)).toMillis();
                    logger.log(Level.FINER, "parseSVG: {0}/{1} figures built ({2}ms elapsed, avg {3}ms/figure)",
                            new Object[]{figureIndex, totalSubPaths, elapsedMs, elapsedMs / figureIndex});
                }
            }
            pathGroupIndex++;
        }
        long figureMs = Duration.between(figureStart, Instant.now(clock)).toMillis();
        logger.log(Level.FINE, "parseSVG: built {0} figures in {1}ms", new Object[]{totalSubPaths, figureMs});

        // The last step ensures that the correct scaling and moving is applied to the group.
        if (fill) {
            double height = group.getEnd().y - group.getStart().y;
            double scale = 48 / height;
            group.setScale(scale);
        }

        if (fill) {
            // Centres the group horizontally in a 48-unit slot. For example, a width of 64 at
            // scale 0.5 gives 32, so xoffset is 8 and dx places the start at shifted plus 8. dy
            // aligns the top with shifted.
            double scaledWidth = (group.getEnd().x - group.getStart().x) * group.getScale();
            double xoffset = (48 - scaledWidth) / 2;
            double dx = shifted + xoffset - group.getStart().x,
                    dy = shifted - group.getStart().y;
            group.moveTo(dx, dy);
        } else {
            // Outside fill mode, the canvas picks a scale from the group's unscaled width and
            // height, and the group's top-left is moved to (shifted, shifted).
            double scale = canvas.fitScale(group.getEnd().x - group.getStart().x,
                    group.getEnd().y - group.getStart().y);
            group.setScale(scale);
            group.moveTo(shifted - group.getStart().x, shifted - group.getStart().y);
        }
        // Advances the offset so the next import lands 20 units further right and down.
        shifted += 20;
        // Handing the group to the view is deferred to the Swing event thread. parseSVG returns
        // before the group appears, and the timings logged below do not include this step.
        SwingUtilities.invokeLater(() -> {
            view.setNewItem(group);
            view.copyItemToCanvas(group);
        });
        Instant endTime = Instant.now(clock);
        String duration = String.format(Locale.UK, "%,.0f",
                BigDecimal.valueOf(Duration.between(startTime, endTime).toMillis()).round(mathContext));
        logger.log(Level.FINEST, "GET elapsed time: {0}ms", duration);
        logger.log(Level.FINE, "parseSVG: total {0}ms (parse={1}ms, figures={2}ms)",
                new Object[]{duration, parseMs, figureMs});
    }

    /**
     * Parse a path element and return information about its sub-paths.
     */
    private List<SubPathInfo> handlePathWithInfo(Element path, Color strokeColor, Color fillColor,
                                                 Stroke stroke, AffineTransform transform) {
        // d and fill-rule are read again so the same composite test as handlePath can decide how
        // to label the results. handlePath substitutes "nonzero" for an empty rule, but the test
        // checks only for "evenodd", so both calls reach the same decision.
        String d = path.getAttribute("d");
        String fillRule = path.getAttribute("fill-rule");
        List<Path2D.Double> paths = handlePath(path);

        List<SubPathInfo> subPathInfos = new ArrayList<>(paths.size());

        // On the composite route handlePath returned a single path, so this produces one record
        // with index 0 that is never marked as a hole. The null guard skips an absent entry.
        if (shouldTreatAsCompositePath(d, fillRule)) {
            // Process as composite path with fill-rule support
            for (Path2D.Double path2D : paths) {
                if (path2D != null) {
                    subPathInfos.add(createSubPathInfo(path2D, subPathInfos.size(), false,
                            stroke, strokeColor, fillColor, transform));
                }
            }
        } else {
            // Split the sub-paths into outer paths and holes by area
            PathAnalysis analysis = analyzeSubPathsForHoles(paths);

            // Add outer paths (larger areas)
            for (Path2D.Double outerPath : analysis.outerPaths) {
                subPathInfos.add(createSubPathInfo(outerPath, subPathInfos.size(), false,
                        stroke, strokeColor, fillColor, transform));
            }

            // Add hole paths (smaller areas)
            for (Path2D.Double holePath : analysis.holePaths) {
                subPathInfos.add(createSubPathInfo(holePath, subPathInfos.size(), true,
                        stroke, strokeColor, fillColor, transform));
            }
        }

        return subPathInfos;
    }

    /**
     * Create a SubPathInfo with the given parameters.
     */
    private SubPathInfo createSubPathInfo(Path2D.Double path2D, int index, boolean isHole,
                                          Stroke stroke, Color strokeColor, Color fillColor,
                                          AffineTransform transform) {
        // Every sub-path of one element shares the same stroke, colours and AffineTransform
        // instance.
        SubPathInfo info = new SubPathInfo(path2D, index, isHole);
        info.setStroke(stroke);
        info.setStrokeColor(strokeColor);
        info.setFillColor(fillColor);
        info.setTransform(transform);
        return info;
    }

    private List<Path2D.Double> handlePath(Element path) {
        logger.finest("Starting to handle SVG path element");
        String d = path.getAttribute("d");
        String fillRule = path.getAttribute("fill-rule");
        // DOM getAttribute returns an empty string for an absent attribute, so in practice the
        // empty check is the one that applies.
        if (fillRule == null || fillRule.isEmpty()) {
            fillRule = "nonzero"; // SVG default per specification
        }

        // A path with no data yields an empty list and therefore no figures.
        if (d == null || d.isEmpty()) {
            logger.warning("No path data found in SVG element.");
            return new ArrayList<>();
        }

        // Determine if this is a composite path that should be treated as one unit
        if (shouldTreatAsCompositePath(d, fillRule)) {
            return handleCompositePathWithHoles(d, fillRule);
        } else {
            return handleSeparateSubPaths(d);
        }
    }

    /**
     * Determine if a path should be treated as a single composite path with multiple sub-paths
     * (e.g., donut shapes, paths with holes) rather than separate shapes.
     *
     * A path is composite when it has more than one sub-path and also has:
     * - an evenodd fill-rule or closed sub-paths
     * - arc commands
     * - implicitly closed sub-paths
     * - sub-paths whose bounds contain one another
     */
    private boolean shouldTreatAsCompositePath(String pathData, String fillRule) {
        // Count M commands (sub-path starts)
        long moveToCount = pathData.chars().filter(ch -> ch == 'M' || ch == 'm').count();

        // Check if explicitly specified as evenodd (common in letters)
        boolean hasEvenOddRule = "evenodd".equals(fillRule);

        // Check if it has closed sub-paths (Z commands)
        boolean hasClosedSubPaths = pathData.contains("Z") || pathData.contains("z");

        // The test works on raw characters, so a path with a single move command is never
        // composite. Example: "M0 0 L1 1 M2 2 L3 3" with no Z and no arc has one segment per piece
        // and disjoint boxes, so it falls through to false.
        if (moveToCount > 1) {
            // If it has fill-rule or closed sub-paths, definitely composite
            if (hasEvenOddRule || hasClosedSubPaths) {
                return true;
            }

            // Even if not explicitly closed, check for implicit closure patterns
            // Look for arc commands that likely create closed paths
            if (pathData.matches(".*[Aa].*") && moveToCount >= 2) {
                // Any arc letter anywhere in the data is enough once there are at least two
                // sub-paths.
                return true;
            }

            // Check for implicit closure - where a sub-path likely returns to its starting point
            if (hasImplicitClosedPaths(pathData)) {
                return true;
            }

            // For paths without explicit fill-rule and closure, check if sub-paths
            // are likely parts of the same shape by analyzing their positioning
            if (hasPotentiallyContainedSubPaths(pathData)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if any sub-paths in the path data appear to be implicitly closed.
     */
    private boolean hasImplicitClosedPaths(String pathData) {
        // Split by M commands to get individual sub-paths
        String[] subPaths = pathData.split("(?=[Mm])");

        // The lookahead split keeps each M or m at the start of its piece. Blank pieces are
        // skipped, and the first piece judged closed decides the result.
        for (String subPath : subPaths) {
            if (subPath.trim().isEmpty()) {
                continue;
            }

            if (isImplicitlyClosed(subPath.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine if a sub-path is likely closed from the number and kind of its
     * segment commands.
     */
    private boolean isImplicitlyClosed(String subPath) {
        try {
            // Count coordinate-bearing commands (L, C, Q, A, etc.)
            long segmentCount = subPath.chars().filter(ch ->
                    "LlCcQqAaHhVvSsTt".indexOf(ch) >= 0).count();

            // If we have multiple segments, it might be a closed shape
            boolean hasMultipleSegments = segmentCount >= 2;

            // More specific: look for arc commands which are common in closed shapes
            boolean isCircularPath = subPath.contains("a") || subPath.contains("A");

            // Only treat as closed if we have multiple segments AND circular elements
            // OR if we have many segments (indicating a complex closed shape)
            boolean likelyReturnToStart = hasMultipleSegments && (isCircularPath || segmentCount >= 4);

            // This counts command letters, not segments, so repeated coordinates after a single L
            // count once. Example: "M0 0 L10 0 L10 10" has 2 letters and no arc, giving false.
            // Adding "L0 10 L0 0" makes 4 letters, giving true. Any "a" or "A" together with at
            // least 2 letters also gives true.
            return likelyReturnToStart;

        } catch (IllegalArgumentException | NullPointerException e) {
            logger.log(Level.FINE, "Error analyzing subpath closure: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Check if the estimated bounds of one sub-path contain those of another.
     */
    private boolean hasPotentiallyContainedSubPaths(String pathData) {
        try {
            List<Rectangle2D> bounds = getSubPathBounds(pathData);
            // Fewer than two estimated boxes cannot contain one another.
            if (bounds.size() < 2) {
                return false;
            }

            // Check for containment between sub-paths
            for (int i = 0; i < bounds.size(); i++) {
                for (int j = 0; j < bounds.size(); j++) {
                    // Rectangle2D.contains returns false when either rectangle has zero width or
                    // height. A purely horizontal or vertical sub-path therefore never counts,
                    // while two equal non-empty boxes do. Testing every ordered pair catches
                    // nesting in either direction.
                    if (i != j && bounds.get(i).contains(bounds.get(j))) {
                        logger.finest("Found potentially contained subpaths - treating as composite");
                        return true;
                    }
                }
            }

            return false;
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.log(Level.FINE, "Error analyzing subpath containment: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Get bounds for each M-separated sub-path in the path data.
     */
    private List<Rectangle2D> getSubPathBounds(String pathData) {
        List<Rectangle2D> bounds = new ArrayList<>();

        try {
            // Split by M commands to get individual sub-paths
            String[] subPaths = pathData.split("(?=[Mm])");

            for (String subPath : subPaths) {
                if (subPath.trim().isEmpty()) {
                    continue;
                }

                // A null estimate, from fewer than four numbers, drops that sub-path from the
                // containment test.
                Rectangle2D subBounds = estimateSubPathBounds(subPath.trim());
                if (subBounds != null) {
                    bounds.add(subBounds);
                }
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.log(Level.FINE, "Error calculating subpath bounds: {0}", e.getMessage());
        }

        return bounds;
    }

    /**
     * Attempt to estimate the bounds of a sub-path from its coordinate data.
     * This is a simplified implementation - a full SVG path parser would be more accurate.
     */
    private Rectangle2D estimateSubPathBounds(String subPath) {
        try {
            // Extract all numeric values that could be coordinates
            Pattern pattern = Pattern.compile(
                    "-?\\d+(?:\\.\\d+)?");
            // The pattern takes an optional minus, digits and an optional fraction, and skips
            // letters and separators. For example, "M10,20L30-5" yields 10, 20, 30 and -5.
            Matcher matcher = pattern.matcher(subPath);

            List<Double> coords = new ArrayList<>();
            while (matcher.find()) {
                coords.add(Double.valueOf(matcher.group()));
            }

            if (coords.size() < 4) { // Need at least 2 points
                return null;
            }

            // Simple bounding box from all coordinates
            // This is approximate - not accounting for control points, arcs, etc.
            double minX = coords.get(0), maxX = coords.get(0);
            double minY = coords.get(1), maxY = coords.get(1);

            // Numbers are paired in order as x and y, and an odd trailing number is ignored.
            // Example: "M10 20 L30 40" gives a box at (10,20) that is 20 wide and 20 high.
            for (int i = 0; i < coords.size() - 1; i += 2) {
                double x = coords.get(i), y = coords.get(i + 1);
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }

            return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);

        } catch (NumberFormatException e) {
            logger.log(Level.FINE, "Error estimating bounds for subpath: {0}", e.getMessage());
            return null;
        }
    }


    /**
     * Handle composite paths with holes using proper winding rules.
     */
    private List<Path2D.Double> handleCompositePathWithHoles(String d, String fillRule) {
        logger.finest("Processing composite path with potential holes");

        Path2D.Double compositePath = new Path2D.Double();

        // Set winding rule based on explicit fill-rule or force EVEN_ODD for composite paths
        if ("evenodd".equals(fillRule)) {
            compositePath.setWindingRule(Path2D.WIND_EVEN_ODD);
            logger.finest("Set winding rule to EVEN_ODD as specified");
        } else {
            // For composite paths without specified fill-rule, use EVEN_ODD to ensure holes render correctly
            // regardless of path direction (clockwise vs counterclockwise)
            if (shouldForceEvenOdd(d)) {
                compositePath.setWindingRule(Path2D.WIND_EVEN_ODD);
                logger.finest("Forced winding rule to EVEN_ODD for better hole rendering");
            } else {
                compositePath.setWindingRule(Path2D.WIND_NON_ZERO);
                logger.finest("Set winding rule to NON_ZERO");
            }
        }

        // Use PathParser to parse the complete path and handle multiple sub-paths
        PathParser parser = new PathParser();
        parser.setPathHandler(new CompositePathHandler(compositePath, this));

        try {
            // On a parse error only a warning is logged and compositePath is still returned as the
            // single result. The separate-path route instead returns an empty list.
            parser.parse(d);
            logger.log(Level.FINEST, "Successfully parsed composite path with {0} winding rule",
                    (compositePath.getWindingRule() == Path2D.WIND_EVEN_ODD) ? "EVEN_ODD" : "NON_ZERO");
        } catch (ParseException e) {
            logger.log(Level.WARNING, "Error parsing composite path data: {0}", e.getMessage());
        }

        // Return as a single composite path
        return Collections.singletonList(compositePath);
    }

    /**
     * Determine if a composite path should be forced to use EVEN_ODD winding rule
     * even when no fill-rule is explicitly specified.
     */
    private boolean shouldForceEvenOdd(String pathData) {
        // Counts M and m letters in the raw text; more than one gives true.
        long moveToCount = pathData.chars()
                .filter(ch -> ch == 'M' || ch == 'm')
                .count();

        // If we have multiple sub-paths, it's likely we have holes that need EVEN_ODD
        return moveToCount > 1;
    }

    /**
     * Handle separate sub-paths individually (for non-composite paths).
     * All sub-paths are returned as separate items.
     */
    private List<Path2D.Double> handleSeparateSubPaths(String d) {
        logger.finest("Processing separate subpaths");

        // Use custom iterator to handle each sub-path separately
        SubPathIterator subPathIterator = new SubPathIterator(this);
        PathParser parser = new PathParser();
        parser.setPathHandler(subPathIterator);

        try {
            // On a parse error the element yields an empty list, discarding anything the iterator
            // had already gathered.
            parser.parse(d);
        } catch (ParseException e) {
            logger.log(Level.WARNING, "Error parsing separate subpaths data: {0}", e.getMessage());
            return new ArrayList<>();
        }

        return subPathIterator.getSubPaths();
    }

    private Stroke scaleStroke(Stroke stroke, AffineTransform at) {
        if (stroke instanceof BasicStroke bs && at != null) {
            // sqrt(|det|) gives the factor. Example: scale(2,2) has det 4, so the factor is 2, a
            // width of 1.5 becomes 3, dashes [4,2] become [8,4] and the phase doubles. scale(2,8)
            // has det 16, giving 4. A zero or non-finite determinant, or a stroke that is not a
            // BasicStroke, is returned unchanged.
            double det = Math.abs(at.getDeterminant());
            if (!Double.isFinite(det) || det == 0D) {
                return stroke;
            }
            // sqrt(|det|) is the uniform-scale approximation: exact for uniform
            // scale/rotation/translation, while a non-uniform or skewing transform
            // is collapsed to one factor.
            float scale = (float) Math.sqrt(det);
            // The exact comparison with 1 lets unscaled strokes skip creating a new BasicStroke.
            if (scale == 1F) {
                return stroke;
            }
            // Keep caps, join and miter limit; scale line width and dash lengths.
            float[] dashArray = bs.getDashArray();
            if (dashArray != null) {
                for (int i = 0; i < dashArray.length; i++) {
                    dashArray[i] *= scale;
                }
            }
            return new BasicStroke(bs.getLineWidth() * scale, bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(),
                    dashArray, bs.getDashPhase() * scale);
        }
        return stroke;
    }

    /**
     * Collect all descendants of {@code root} whose local name matches
     * {@code localName}, namespace-agnostically, so the shapes emitted by
     * {@link NormaliseShapes} are picked up like any other shapes.
     * <p>
     * Content inside non-rendered containers (see
     * {@link #NON_RENDERED_CONTAINERS}) and under elements with
     * {@code display="none"} is excluded.
     */
    private List<Element> collectByLocalName(Element root, String localName) {
        // Only the root's descendants are tested and collected, never the root itself.
        List<Element> result = new ArrayList<>();
        collectByLocalName(root, localName, result);
        return result;
    }

    private void collectByLocalName(Element root, String localName, List<Element> result) {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // An excluded element is neither collected nor searched, so its whole subtree is
            // pruned. A display value that came from CSS is seen here because flattenStyles ran
            // earlier.
            if (child instanceof Element el && !isNotRendered(el)) {
                if (localName.equals(el.getLocalName())) {
                    result.add(el);
                }
                collectByLocalName(el, localName, result);
            }
        }
    }

    /**
     * True when this element is a non-rendering container or has
     * {@code display="none"}.
     */
    private boolean isNotRendered(Element el) {
        String name = el.getLocalName();
        if (name != null && NON_RENDERED_CONTAINERS.contains(name)) {
            return true;
        }
        // An absent attribute reads as an empty string, which trims to something other than
        // "none". The match ignores case.
        return "none".equalsIgnoreCase(el.getAttribute("display").trim());
    }

    /**
     * Processes an arc command and adds it to the path
     */
    protected void addArcToPath(Path2D.Double path, float rx, float ry,
            float xAxisRotation, boolean largeArcFlag, boolean sweepFlag,
            float x, float y, boolean isAbsolute) {
        // Get current point before the arc
        Point2D currentPoint = path.getCurrentPoint();
        // When the path has no current point, for example when the arc is the first command, the
        // arc is dropped without any warning.
        if (currentPoint == null) return;

        // Create an ExtendedGeneralPath to handle the arc
        ExtendedGeneralPath tempPath = new ExtendedGeneralPath();
        // The temporary path starts at the current point so Batik computes the arc from there.
        // Appending it with connect set to true turns that initial move into a connection, so the
        // arc continues the current sub-path instead of opening a new one.
        tempPath.moveTo((float) currentPoint.getX(), (float) currentPoint.getY());

        // Use Batik's arcTo method, which takes the rotation in degrees as SVG gives it
        tempPath.arcTo(rx, ry, xAxisRotation,
                largeArcFlag, sweepFlag, x, y);

        // Append the arc to the path
        path.append(tempPath, true);
    }

    /**
     * Holds the two results of the area split; each list keeps descending-area order.
     */
    private class PathAnalysis {
        final List<Path2D.Double> outerPaths;
        final List<Path2D.Double> holePaths;

        PathAnalysis(List<Path2D.Double> outerPaths, List<Path2D.Double> holePaths) {
            this.outerPaths = outerPaths;
            this.holePaths = holePaths;
        }
    }

    /**
     * Analyze multiple sub-paths to identify which are holes based on area.
     */
    private PathAnalysis analyzeSubPathsForHoles(List<Path2D.Double> subPaths) {
        // With zero or one sub-path everything is outer, copied into a new list.
        if (subPaths.size() <= 1) {
            return new PathAnalysis(new ArrayList<>(subPaths), new ArrayList<>());
        }

        // Sort by area to determine potential hole relationships
        List<PathAreaInfo> pathInfos = new ArrayList<>();
        for (int i = 0; i < subPaths.size(); i++) {
            Path2D.Double path = subPaths.get(i);
            double area = calculatePathArea(path);
            pathInfos.add(new PathAreaInfo(path, area));
        }

        // Sort by area - largest first
        pathInfos.sort((a, b) -> Double.compare(b.area, a.area));

        List<Path2D.Double> outerPaths = new ArrayList<>();
        List<Path2D.Double> holePaths = new ArrayList<>();

        // The largest path and any path above a tenth of its area are outer;
        // the rest are holes
        for (int i = 0; i < pathInfos.size(); i++) {
            PathAreaInfo info = pathInfos.get(i);

            // Example: areas 100, 15 and 5 give a threshold of 10, so 100 and 15 are outer and 5
            // is a hole. List.sort is stable, so paths with equal areas keep their input order.
            if (i == 0 || info.area > pathInfos.get(0).area * 0.1) {
                outerPaths.add(info.path);
            } else {
                holePaths.add(info.path);
            }
        }

        return new PathAnalysis(outerPaths, holePaths);
    }

    /**
     * Helper class to store path area information for sorting.
     */
    private class PathAreaInfo {
        final Path2D.Double path;
        final double area;

        PathAreaInfo(Path2D.Double path, double area) {
            this.path = path;
            this.area = area;
        }
    }

    /**
     * Calculate approximate area of a path for sorting and comparison.
     * Uses bounding rectangle as a simple approximation.
     */
    private double calculatePathArea(Path2D path) {
        // Bounding-box area, so a straight horizontal or vertical line has zero area and, unless
        // it is the largest, is classed as a hole.
        Rectangle2D bounds = path.getBounds2D();
        return bounds.getWidth() * bounds.getHeight();
    }

    /**
     * Build the AffineTransform that maps an SVG document's user space onto the
     * viewport given by its {@code width}/{@code height}, honouring {@code viewBox}
     * and {@code preserveAspectRatio}. Returns the identity when
     * {@code width}/{@code height} are absent, percentages or malformed.
     */
    protected AffineTransform getViewportTransform(Element root) {
        AffineTransform at = new AffineTransform();
        if (root == null) {
            return at;
        }
        double[] w = parseLength(root.getAttribute("width"));
        double[] h = parseLength(root.getAttribute("height"));
        // The negated comparisons also reject NaN, which an unknown unit produces, as well as zero
        // and negative sizes; each of these returns the identity.
        if (w == null || h == null || !(w[0] > 0) || !(h[0] > 0)) {
            // Absent/percent/keyword/malformed: nothing sensible to map onto.
            return at;
        }
        double vpw = w[0], vph = h[0];
        double[] box = parseViewBox(root.getAttribute("viewBox"));
        if (box == null) {
            // No viewBox: the user space is the viewport, at its absolute units.
            box = new double[] { 0, 0, w[1], h[1] };
        }
        double sx = vpw / box[2], sy = vph / box[3];
        String align = "xMidYMid";
        boolean slice = false;
        String par = root.getAttribute("preserveAspectRatio");
        if (par != null && !par.isBlank()) {
            String[] parts = par.trim().split("\\s+");
            // A leading "defer" is skipped. An alignment other than "none" that matches none of
            // the prefixes still scales uniformly but adds no offset.
            int i = "defer".equals(parts[0]) ? 1 : 0;
            if (i < parts.length) {
                align = parts[i];
                slice = parts.length > i + 1 && "slice".equals(parts[i + 1]);
            }
        }
        if (!"none".equals(align)) {
            // Uniform: meet fits the smaller factor, slice the larger.
            double s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
            sx = s;
            sy = s;
        }
        double tx = -box[0] * sx, ty = -box[1] * sy;
        if (align.startsWith("xMid")) {
            tx += (vpw - box[2] * sx) / 2D;
        } else if (align.startsWith("xMax")) {
            tx += vpw - box[2] * sx;
        } // xMin: no offset
        if (align.endsWith("YMid")) {
            ty += (vph - box[3] * sy) / 2D;
        } else if (align.endsWith("YMax")) {
            ty += vph - box[3] * sy;
        } // YMin: no offset
        // Translate followed by scale means points are scaled first and then shifted. The viewBox
        // origin, already folded into tx and ty as -min times scale, lands at the alignment
        // offset.
        at.translate(tx, ty);
        at.scale(sx, sy);
        return at;
    }

    /**
     * Parse a {@code viewBox} of four whitespace/comma separated numbers into
     * {@code {min-x,min-y,width,height}}. Malformed or non-positive-sized boxes
     * are ignored and treated as no viewBox.
     */
    private double[] parseViewBox(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Splits on runs of commas and whitespace, so "0,0,100,100" and "0 0 100 100" both give
        // four parts.
        String[] parts = value.trim().split("[,\\s]+");
        if (parts.length != 4) {
            logger.log(Level.WARNING, "Ignoring malformed viewBox: {0}", value);
            return null;
        }
        double[] box = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(parts[i]);
            }
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Ignoring unparseable viewBox: {0}", value);
            return null;
        }
        // A zero or negative width or height returns null, so the caller falls back to the width
        // and height attributes.
        return box[2] > 0 && box[3] > 0 ? box : null;
    }

    /**
     * Parse an SVG length into {viewport size, user units}. A bare number is
     * returned as-is for both; an absolute unit is converted to user units, and
     * the viewport size is that value divided by {@link #PIXELS_PER_POINT}.
     * Unknown units give NaN; percentages and malformed values return
     * {@code null}.
     */
    static double[] parseLength(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String s = value.trim();
        if (s.endsWith("%")) {
            return null;
        }
        int i = s.length();
        // Scans back from the end over trailing characters that are neither digits nor dots to
        // find where the unit starts. For example, "10mm" splits into "10" and "mm", giving 37.8
        // user units and a viewport size of 28.35.
        while (i > 0 && !Character.isDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '.') {
            i--;
        }
        try {
            // A unit with no number, such as "mm", leaves an empty number string, whose parse
            // failure returns null.
            double n = Double.parseDouble(s.substring(0, i));
            String unit = s.substring(i).toLowerCase(Locale.ROOT);
            if (unit.isEmpty()) {
                return new double[] { n, n };
            }
            // Example: "72pt" gives 96 user units and a viewport size of 72. An unknown unit such
            // as "em" makes both values NaN, which the caller rejects.
            double px = n * UNIT_PIXELS.getOrDefault(unit, Double.NaN);
            return new double[] { px / PIXELS_PER_POINT, px };
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            logger.log(Level.WARNING, "Ignoring unparseable length: {0}", value);
            return null;
        }
    }

    /**
     * Get the accumulated transform for a path element by walking up its ancestor
     * chain, composing each element's {@code transform} attribute (root-outermost).
     * An element with no transforms on itself or its ancestors returns the identity.
     */
    protected AffineTransform getPathTransform(Element element) {
        AffineTransform at = new AffineTransform();

        Element current = element;
        while (current != null && current.getNodeType() == Node.ELEMENT_NODE) {
            String transformStr = current.getAttribute("transform");
            if (transformStr != null && !transformStr.isEmpty()) {
                try {
                    AffineTransform local = AWTTransformProducer.createAffineTransform(transformStr);
                    // Walking upward while pre-concatenating applies each ancestor's transform
                    // after those below it. Example: a path with translate(5,0) inside a group
                    // with scale(2) maps (0,0) to (10,0).
                    at.preConcatenate(local);
                } catch (ParseException e) {
                    // A transform that fails to parse is skipped; the transforms of the remaining
                    // ancestors still apply.
                    logger.log(Level.WARNING, "Error parsing path data: {0}", e.getMessage());
                }
            }
            // The walk ends at the document node, which is not an Element.
            current = current.getParentNode() instanceof Element parent ? parent : null;
        }
        return at;
    }

}
