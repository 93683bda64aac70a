/*
 * Registered with an XMLEncoder, instantiate turns each BasicStroke into a call of its public
 * constructor, so a decoder can rebuild a stroke with the same settings.
 */
package net.bravavia.draw.serialise;

import java.awt.BasicStroke;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;

// BasicStroke is immutable and has no setters, so XMLEncoder cannot
// restore it property by property.
// Here we provide an Expression (aka constructor call) for the BasicStroke with
// all the getter values:
// getLineWidth(), getEndCap(), getLineJoin(),
// getMiterLimit(), getDashArray(), getDashPhase()
public class BasicStrokePersistenceDelegate extends DefaultPersistenceDelegate {
    // Only an equal stroke can stand in for another, as there are no properties to copy.
    @Override
    protected boolean mutatesTo(Object oldInstance, Object newInstance) {
        return oldInstance.equals(newInstance);
    }

    @Override
    protected Expression instantiate(Object oldInstance, Encoder out) {
        // The float and int values are boxed into the argument array. getDashArray gives null for
        // a solid stroke, so a solid stroke encodes a null dash argument. The argument order must
        // match the constructor taking width, cap, join, miter limit, dash array and dash phase.
        BasicStroke stroke = (BasicStroke) oldInstance;
        return new Expression(stroke, stroke.getClass(), "new",
                              new Object[] {
                                  stroke.getLineWidth(),
                                  stroke.getEndCap(),
                                  stroke.getLineJoin(),
                                  stroke.getMiterLimit(),
                                  stroke.getDashArray(),
                                  stroke.getDashPhase()
                              });
    }
}
