/*
 * Paints a fixed vector icon onto a caller's Graphics2D: a disc filled in the settable color, a
 * white path drawn over it, and a ring stroked in the same color around both. State lives in two
 * statics: setColor stores the color both shapes use, and paint stores the alpha that
 * paintIconRoot applies. Because color starts as null, setColor should be called before paint.
 * Painting goes down a chain of helpers, from root to canvas to parts to each shape. Each helper
 * saves the transform, multiplies in its own matrix, paints, then restores the transform.
 */
package net.bravavia.draw.geom;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import net.bravavia.draw.util.CanvasPoint;

public class AcceptIcon {

  /**
   * Derived from the nominal box: (-16 + 9.0, 1 + 9.0) = (-7.0, 10.0).
   */
  public static CanvasPoint ACCEPTICON = new CanvasPoint(-getOrigWidth() + 9.0, getOrigY() + 9.0);

  /**
   * These two colors are not read inside this class; they are ready values to pass to setColor.
   */
  public static Color ACCEPT_NORMAL = new Color(115, 206, 83);
  public static Color ACCEPT_DARK = new Color(192, 196, 129);

  private AcceptIcon() {
  } // only has static methods
  
  /**
   * Carries the alpha read in paint to paintIconRoot; both are static, so every paint call shares
   * it.
   */
  private static float origAlpha = 1.0f;
  /**
   * One color serves both the disc fill and the ring stroke; the white path ignores it.
   */
  private static Color color;

  public static void setColor(Color c) {
    color = c;
  }

  /**
   * Only the transform is restored on return; the antialiasing hint, composite, paint and stroke
   * stay changed on g.
   */
  public static void paint(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Reset on each call so that a non-AlphaComposite or non-SRC_OVER composite yields full
    // opacity, not a value left from an earlier call.
    origAlpha = 1.0f;
    Composite origComposite = g.getComposite();
    // For example, a caller's SRC_OVER composite with alpha 0.5 makes the whole icon draw at 0.5.
    if (origComposite instanceof AlphaComposite origAlphaComposite) {
      if (origAlphaComposite.getRule() == AlphaComposite.SRC_OVER) {
          origAlpha = origAlphaComposite.getAlpha();
      }
    }
    AffineTransform origTransform = g.getTransform();
    paintIconRoot(g);
    g.setTransform(origTransform);
  }

  /**
   * Four curves approximate a circle centred near (5.8125, 5.8164) with a radius of about 4.37, in
   * the icon's local units.
   */
  private static void paintCircleShape(Graphics2D g) {
    GeneralPath s = new GeneralPath();
    s.moveTo(10.179688, 5.816406);
    s.curveTo(10.179688, 3.402344, 8.226562, 1.445312, 5.8125, 1.445312);
    s.curveTo(3.398438, 1.445312, 1.445312, 3.402344, 1.445312, 5.816406);
    s.curveTo(1.445312, 8.230469, 3.398438, 10.1875, 5.8125, 10.1875);
    s.curveTo(8.226562, 10.1875, 10.179688, 8.230469, 10.179688, 5.816406);
    s.closePath();
    g.setPaint(color);
    g.fill(s);
  }

  /**
   * Its y values run below zero, from -5.625 to 0.109. The translation in paintMarkGroup moves it
   * to about x 2.72..8.91 and y 2.96..8.69, which lies inside the disc.
   */
  private static void paintWhiteMark(Graphics2D g) {
    GeneralPath s = new GeneralPath();
    s.moveTo(6.46875, -5.406250);
    s.curveTo(6.468750, -5.593750, 6.421875, -5.625000, 6.234375, -5.625000);
    s.curveTo(6.078125, -5.625000, 6.015625, -5.609375, 5.875000, -5.500000);
    s.curveTo(5.234375, -4.984375, 4.859375, -4.640625, 4.140625, -3.906250);
    s.curveTo(3.640625, -3.390625, 3.296875, -3.046875, 3.125000, -2.890625);
    s.curveTo(2.687500, -2.484375, 2.453125, -2.250000, 2.375000, -2.171875);
    s.curveTo(2.312500, -2.109375, 2.234375, -2.078125, 2.187500, -2.078125);
    s.curveTo(2.171875, -2.078125, 2.109375, -2.093750, 2.062500, -2.140625);
    s.curveTo(1.953125, -2.187500, 1.921875, -2.250000, 1.906250, -2.437500);
    s.curveTo(1.859375, -2.750000, 1.812500, -2.968750, 1.796875, -3.062500);
    s.curveTo(1.765625, -3.281250, 1.734375, -3.515625, 1.734375, -3.531250);
    s.curveTo(1.734375, -3.703125, 1.718750, -3.734375, 1.609375, -3.812500);
    s.curveTo(1.531250, -3.859375, 1.453125, -3.875000, 1.390625, -3.875000);
    s.curveTo(1.281250, -3.875000, 1.078125, -3.843750, 0.968750, -3.812500);
    s.curveTo(0.843750, -3.765625, 0.781250, -3.718750, 0.531250, -3.406250);
    s.curveTo(0.328125, -3.156250, 0.328125, -3.156250, 0.328125, -3.062500);
    s.curveTo(0.312500, -3.000000, 0.281250, -2.531250, 0.281250, -2.453125);
    s.curveTo(0.281250, -2.265625, 0.296875, -2.062500, 0.343750, -1.796875);
    s.curveTo(0.390625, -1.343750, 0.468750, -0.843750, 0.453125, -0.828125);
    s.curveTo(0.468750, -0.640625, 0.484375, -0.578125, 0.562500, -0.500000);
    s.curveTo(0.671875, -0.359375, 0.828125, -0.234375, 0.984375, -0.125000);
    s.curveTo(1.250000, 0.062500, 1.359375, 0.109375, 1.531250, 0.109375);
    s.curveTo(1.687500, 0.109375, 1.812500, 0.031250, 2.156250, -0.265625);
    s.curveTo(2.953125, -0.953125, 4.578125, -2.546875, 5.109375, -3.156250);
    s.curveTo(5.718750, -3.859375, 6.125000, -4.312500, 6.250000, -4.421875);
    s.curveTo(6.359375, -4.546875, 6.453125, -4.625000, 6.453125, -4.656250);
    s.lineTo(6.468750, -5.312500);
    s.closePath();
    g.setPaint(Color.WHITE);
    g.fill(s);
  }

  /**
   * The matrix here is the identity, so this level only nests the call and leaves the geometry
   * unchanged; the same holds for paintMarkGroupOuter.
   */
  private static void paintWhiteMarkGroup(Graphics2D g) {
    AffineTransform origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 0.000000f, 0.000000f));
    paintWhiteMark(g);
    g.setTransform(origTransform);
  }

  private static void paintMarkGroupOuter(Graphics2D g) {
    AffineTransform origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 0.000000f, 0.000000f));
    paintWhiteMarkGroup(g);
    g.setTransform(origTransform);
  }

  /**
   * Shifts the white path right by 2.4408 and down by 8.581884 into the disc's area.
   */
  private static void paintMarkGroup(Graphics2D g) {
    AffineTransform origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 2.440800f, 8.581884f));
    paintMarkGroupOuter(g);
    g.setTransform(origTransform);
  }

  /**
   * A circle centred at (3.3717, 2.7654) with radius 5.3633. Its placing transform maps that
   * centre onto the disc's centre, so the ring encloses the disc with a gap.
   */
  private static void paintRingShape(Graphics2D g) {
    GeneralPath s = new GeneralPath();
    s.moveTo(8.734981, 2.765394);
    s.curveTo(8.734981, 5.730237, 6.336544, 8.132581, 3.371700, 8.132581);
    s.curveTo(0.406856, 8.132581, -1.991581, 5.730237, -1.991581, 2.765394);
    s.curveTo(-1.991581, -0.199450, 0.406856, -2.601794, 3.371700, -2.601794);
    s.curveTo(6.336544, -2.601794, 8.734981, -0.199450, 8.734981, 2.765394);
    s.closePath();
    g.setPaint(color);
    // The stroke width 0.89664 is spread across the ring's path, so the ring's outer edge reaches
    // about 5.81 units from the centre.
    g.setStroke(new BasicStroke(0.896640f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND, 10.000000f, null, 0.000000f));
    g.draw(s);
  }

  /**
   * The paint order matters: the white path must follow the disc to show on top of it, and the
   * ring comes last.
   */
  private static void paintIconParts(Graphics2D g) {
    AffineTransform origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 0.000000f, 0.000000f));
    paintCircleShape(g);
    g.setTransform(origTransform);

    origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 0.000000f, 0.000000f));
    paintMarkGroup(g);
    g.setTransform(origTransform);

    // Flips y and translates, so x' = x + 2.4408 and y' = 8.5818 - y. The ring centre (3.3717,
    // 2.7654) maps to (5.8125, 5.8164).
    origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        -1.000000f, 2.440800f, 8.581800f));
    paintRingShape(g);
    g.setTransform(origTransform);
  }

  private static void paintIconCanvas(Graphics2D g) {
    AffineTransform origTransform = g.getTransform();
    g.transform(new AffineTransform(1.000000f, 0.000000f, 0.000000f,
        1.000000f, 0.000000f, 0.000000f));
    paintIconParts(g);
    g.setTransform(origTransform);
  }

  private static void paintIconRoot(Graphics2D g) {
    // The saved caller alpha scales the whole icon through a SRC_OVER composite.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.000000f * origAlpha));
    AffineTransform origTransform = g.getTransform();
    // Scales by 1.2903559 and shifts y by 0.495, so the centre goes to about (7.5, 8.0). The
    // ring's outer edge then spans about x 0..15 and y 0.5..15.5, which fits the 16 by 16 box.
    g.transform(new AffineTransform(1.2903559f, 0.000000f, 0.000000f,
        1.2903559f, -0.000000f, 0.49509588f));
    paintIconCanvas(g);
    g.setTransform(origTransform);
  }

  /**
   * The getOrig methods return the fixed nominal box (1, 1, 16, 16); ACCEPTICON is derived from
   * the width and Y values.
   */
  public static int getOrigX() {
    return 1;
  }

  public static int getOrigY() {
    return 1;
  }

  public static int getOrigWidth() {
    return 16;
  }

  public static int getOrigHeight() {
    return 16;
  }

}
