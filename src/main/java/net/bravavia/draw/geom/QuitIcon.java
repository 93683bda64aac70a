package net.bravavia.draw.geom;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * Draws a cross in a filled circle inside a ring, in its own 16 by 16 box: the cancel mark beside
 * AcceptIcon's check mark. Call setColor before paint, because color is never given a value here.
 */
public class QuitIcon {

  private QuitIcon() {
  } // only has static methods

  /**
   * Static state is shared by every caller, as in AcceptIcon.
   */
  private static float origAlpha = 1.0f;
  private static Color color;

  public static void setColor(Color c) {
    color = c;
  }

  /**
   * Only the transform is restored afterwards. Antialiasing, composite, paint and stroke stay set
   * on g.
   */
  public static void paint(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    origAlpha = 1.0f;
    Composite origComposite = g.getComposite();
    // Only a SRC_OVER alpha is folded in. Any other composite draws at full opacity.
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
   * Circle centred on (5.81, 5.82) with radius about 4.37, the same as AcceptIcon's.
   */
  private static void paintCircleShape(Graphics2D g) {
    g.setPaint(color);
    g.fill(new Ellipse2D.Double(1.445312, 1.445312, 8.734376, 8.734376));
  }

  /**
   * Two white bars crossing at the circle centre, about 2.4 units from it each way.
   */
  private static void paintWhiteCross(Graphics2D g) {
    GeneralPath s = new GeneralPath();
    s.moveTo(4.1, 4.1);
    s.lineTo(7.5, 7.5);
    s.moveTo(7.5, 4.1);
    s.lineTo(4.1, 7.5);
    g.setPaint(Color.WHITE);
    g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.draw(s);
  }

  /**
   * Ring of radius 5.36 around the circle, leaving a gap outside it, as in AcceptIcon.
   */
  private static void paintRingShape(Graphics2D g) {
    g.setPaint(color);
    g.setStroke(new BasicStroke(0.896640f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_ROUND, 10.000000f, null, 0.000000f));
    g.draw(new Ellipse2D.Double(0.4508, 0.4608, 10.72, 10.72));
  }

  private static void paintIconRoot(Graphics2D g) {
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.000000f * origAlpha));
    AffineTransform origTransform = g.getTransform();
    // The same scale as AcceptIcon: the ring's outer edge reaches about 15.5, inside 16 units.
    g.transform(new AffineTransform(1.2903559f, 0.000000f, 0.000000f,
        1.2903559f, -0.000000f, 0.49509588f));
    paintCircleShape(g);
    paintWhiteCross(g);
    paintRingShape(g);
    g.setTransform(origTransform);
  }

  /**
   * Fixed bounds, the same as AcceptIcon's.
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
