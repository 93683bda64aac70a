/*
 * Declares one method that builds a Figure for a given DrawingType.
 */
package net.bravavia.draw.geom;

import net.bravavia.draw.enums.DrawingType;

public interface FigureFactory {
	Figure createFigure(DrawingType drawType);
}
