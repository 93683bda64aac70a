package net.bravavia.draw.svg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts every SVG <em>geometric</em> shape element (line / polyline /
 * polygon / circle / ellipse / rect) into an equivalent
 * {@code <path d="…"/>} element <em>in place</em> in an in-memory
 * {@link Document}.
 *
 * <p>Every non-geometry attribute (including {@code transform}, {@code style},
 * {@code fill}, {@code stroke}, …) is copied verbatim; only the geometry is
 * rewritten as path data.</p>
 *
 * <p>This is pure XML DOM manipulation.</p>
 */
class NormaliseShapes {

	/** Shape elements we rewrite, and the geometry attributes we consume. */
	private final Map<String, Set<String>> shapeGeomAttrs = Map.of(
			"line", Set.of("x1", "y1", "x2", "y2"),
			"polyline", Set.of("points"),
			"polygon", Set.of("points"),
			"circle", Set.of("cx", "cy", "r"),
			"ellipse", Set.of("cx", "cy", "rx", "ry"),
			"rect", Set.of("x", "y", "width", "height"));

	/**
	 * Convert all supported shape elements in {@code root}'s subtree into
	 * {@code <path>} elements, in place.
	 */
	void normalise(Element root) {
		// Tag order does not matter, because each tag's elements are rewritten independently.
		// Map.of iteration order is unspecified.
		for (String tag : shapeGeomAttrs.keySet()) {
			// Snapshot first: replacing elements mutates the live NodeList.
			NodeList nodes = root.getElementsByTagName(tag);
			List<Element> snapshot = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				snapshot.add((Element) nodes.item(i));
			}
			for (Element el : snapshot) {
				replaceShapeWithPath(el, tag);
			}
		}
	}

	/**
	 * Build a {@code <path>} replacement for {@code shape}, copying all
	 * non-geometry attributes (transform, style, fill, stroke, id, opacity,
	 * …) verbatim, then swap it in {@code shape}'s parent. No-op if the shape
	 * has no usable geometry (e.g. {@code r="0"}, missing points).
	 */
	private void replaceShapeWithPath(Element shape, String tag) {
		String d = shapeToPathData(shape, tag);
		// Shapes that yield no path data stay in the document unchanged.
		if (d == null) {
			return; // nothing drawable; leave the element as-is
		}

		Document doc = shape.getOwnerDocument();
		// Created in the shape's own namespace, so the replacement keeps the same namespace as the
		// element it replaces.
		Element path = doc.createElementNS(shape.getNamespaceURI(), "path");

		Set<String> skip = shapeGeomAttrs.get(tag);
		NamedNodeMap attrs = shape.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			// Attributes created without namespace support have a null local name. They are copied
			// unfiltered, geometry attributes included.
			String localName = attr.getLocalName();
			// drop geometry attrs; we regenerate them as d
			if (localName == null || !skip.contains(localName)) {
				path.setAttributeNS(attr.getNamespaceURI(), attr.getNodeName(), attr.getNodeValue());
			}
		}
		// Set after the copy loop so it overwrites any d already present on the shape.
		path.setAttribute("d", d);

		// Replacing in place keeps the element's position among its siblings, and therefore its
		// paint order.
		shape.getParentNode().replaceChild(path, shape);
	}

	/** Geometry attributes of <em>this</em> element serialised as SVG path {@code d}. */
	private String shapeToPathData(Element el, String tag) {
		return switch (tag) {
			case "line"     -> lineToPath(el);
			case "polyline" -> pointsToPath(el, false);
			case "polygon"  -> pointsToPath(el, true);
			case "circle"   -> circleToPath(el);
			case "ellipse"  -> ellipseToPath(el);
			case "rect"     -> rectToPath(el);
			default         -> null;
		};
	}

	private String lineToPath(Element el) {
		double x1 = parseAttr(el, "x1", 0d);
		double y1 = parseAttr(el, "y1", 0d);
		double x2 = parseAttr(el, "x2", 0d);
		double y2 = parseAttr(el, "y2", 0d);
		return "M " + formatCoord(x1) + "," + formatCoord(y1) + " L " + formatCoord(x2) + "," + formatCoord(y2);
	}

	/** {@code points="x1,y1 x2,y2 …"} → path; {@code close} adds {@code Z}. */
	private String pointsToPath(Element el, boolean close) {
		String points = el.getAttribute("points").trim();
		if (points.isEmpty()) {
			return null;
		}
		// Whitespace and commas both act as separators. Tokens are copied verbatim and are not
		// checked as numbers.
		String[] tokens = points.split("[\\s,]+");
		// "0,0 10,5" gives four tokens and "M 0,0 L 10,5". A single point or a dangling coordinate
		// yields no path.
		if (tokens.length < 4 || (tokens.length & 1) != 0) {
			return null; // need at least two complete pairs, even token count
		}
		StringBuilder sb = new StringBuilder("M ").append(tokens[0]).append(",").append(tokens[1]);
		for (int i = 2; i < tokens.length; i += 2) {
			sb.append(" L ").append(tokens[i]).append(",").append(tokens[i + 1]);
		}
		if (close) {
			sb.append(" Z");
		}
		return sb.toString();
	}

	/** Circle = ellipse with rx=ry=r (two 180° arcs). */
	private String circleToPath(Element el) {
		double cx = parseAttr(el, "cx", 0d);
		double cy = parseAttr(el, "cy", 0d);
		double r = parseAttr(el, "r", 0d);
		if (r <= 0d) {
			return null; // zero/negative radius draws nothing
		}
		String sr = formatCoord(r);
		String scy = formatCoord(cy);
		// Two arcs are needed because an arc whose end equals its start draws nothing. cx=10 cy=5
		// r=3 gives M 7,5 A 3,3 0 1,0 13,5 A 3,3 0 1,0 7,5 Z.
		return "M " + formatCoord(cx - r) + "," + scy
				+ " A " + sr + "," + sr + " 0 1,0 " + formatCoord(cx + r) + "," + scy
				+ " A " + sr + "," + sr + " 0 1,0 " + formatCoord(cx - r) + "," + scy + " Z";
	}

	private String ellipseToPath(Element el) {
		double cx = parseAttr(el, "cx", 0d);
		double cy = parseAttr(el, "cy", 0d);
		double rx = parseAttr(el, "rx", 0d);
		double ry = parseAttr(el, "ry", 0d);
		if (rx <= 0d || ry <= 0d) {
			return null;
		}
		String srx = formatCoord(rx);
		String sry = formatCoord(ry);
		String scy = formatCoord(cy);
		return "M " + formatCoord(cx - rx) + "," + scy
				+ " A " + srx + "," + sry + " 0 1,0 " + formatCoord(cx + rx) + "," + scy
				+ " A " + srx + "," + sry + " 0 1,0 " + formatCoord(cx - rx) + "," + scy + " Z";
	}

	/**
	 * Rect → M/H/V/Z (sharp corners). {@code rx}/{@code ry} (rounded corners)
	 * are ignored.
	 */
	private String rectToPath(Element el) {
		double x = parseAttr(el, "x", 0d);
		double y = parseAttr(el, "y", 0d);
		double width = parseAttr(el, "width", 0d);
		double height = parseAttr(el, "height", 0d);
		if (width <= 0d || height <= 0d) {
			return null;
		}
		// x=1 y=2 width=3 height=4 gives M 1,2 H 4 V 6 H 1 Z.
		return "M " + formatCoord(x) + "," + formatCoord(y)
				+ " H " + formatCoord(x + width)
				+ " V " + formatCoord(y + height)
				+ " H " + formatCoord(x) + " Z";
	}

	private double parseAttr(Element el, String attr, double def) {
		String val = el.getAttribute(attr);
		// The DOM returns absent attributes as empty strings, so they take the default here.
		if (val == null || val.isEmpty()) {
			return def;
		}
		// Values with absolute units such as "10px" or "5mm" are converted to user units.
		// Percentages, unknown units and malformed values fall back to the default.
		double[] length = SVGUtils.parseLength(val);
		return length == null || Double.isNaN(length[1]) ? def : length[1];
	}

	/** Compact coordinate string: whole numbers without a fraction, non-finite values as 0. */
	private String formatCoord(double v) {
		if (!Double.isFinite(v)) {
			return "0";
		}
		// The cast truncates, so equality holds only for whole values. 3.0 gives "3", 2.5 gives
		// "2.5", and -0.0 gives "0".
		long l = (long) v;
		return (l == v) ? Long.toString(l) : String.valueOf(v);
	}
}
