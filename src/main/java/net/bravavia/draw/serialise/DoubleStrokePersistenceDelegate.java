/*
 * Lets XMLEncoder write a DoubleStroke as a constructor call, so decoding rebuilds it from two
 * numbers.
 */
package net.bravavia.draw.serialise;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;

import org.jhotdraw.geom.DoubleStroke;

// Provides an Expression (aka constructor call) for the DoubleStroke
// so that XMLEncoder can recreate it from its widths:
// getInnerWidth(), getOutlineWidth()
public class DoubleStrokePersistenceDelegate extends DefaultPersistenceDelegate {
    @Override
    protected Expression instantiate(Object oldInstance, Encoder out) {
        // Both arguments are boxed as Double, inner width first and outline width second. Decoding
        // needs a DoubleStroke constructor that accepts them in that order.
        DoubleStroke stroke = (DoubleStroke) oldInstance;
        return new Expression(stroke, stroke.getClass(), "new",
                              new Object[] {
                                  Double.valueOf(stroke.getInnerWidth()),
                                  Double.valueOf(stroke.getOutlineWidth())
                              });
    }
}
