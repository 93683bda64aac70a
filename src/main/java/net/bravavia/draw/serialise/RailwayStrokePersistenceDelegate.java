/*
 * Encodes a RailwayStroke for XMLEncoder as a constructor call.
 */
package net.bravavia.draw.serialise;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;

import net.bravavia.draw.util.RailwayStroke;

// Recreates a RailwayStroke from its span and stroke width
public class RailwayStrokePersistenceDelegate extends DefaultPersistenceDelegate {
  @Override
  protected Expression instantiate(Object oldInstance, Encoder out) {
    // Span and stroke width are boxed as Float in that order. Decoding needs a matching two-float
    // constructor.
    RailwayStroke stroke = (RailwayStroke) oldInstance;
    return new Expression(stroke, stroke.getClass(), "new",
			  new Object[] {
			    Float.valueOf(stroke.getSpan()),
			    Float.valueOf(stroke.getStrokeWidth())
			  });
  }
}
