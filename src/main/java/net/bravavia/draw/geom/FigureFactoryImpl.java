/*
 * Maps each DrawingType to a new Figure. Line-like kinds get an Edge, and closed shapes get a
 * Figure of the matching FigureType.
 */
package net.bravavia.draw.geom;

import net.bravavia.draw.enums.DrawingType;

public class FigureFactoryImpl implements FigureFactory {
		
	@Override
	public Figure createFigure(DrawingType drawType) {
		// A null drawType throws NullPointerException at this switch.
		Figure drawItem = switch (drawType)
		{
			// POINT also yields a LINE edge here.
			case POINT, LINE, VERTICAL, HORIZONTAL -> new Edge(FigureType.LINE);

			case ELLIPSE, CIRCLE -> new Figure(FigureType.CIRCLE);


			case SQUARE, RECTANGLE -> new Figure(FigureType.SQUARE);


			case TRIANGLE, ISOSCELES -> new Figure(FigureType.TRIANGLE);


			case HEXAGON, ISOHEX -> new Figure(FigureType.HEXAGON);


			case PENTAGRAM, ISOGRAM -> new Figure(FigureType.PENTAGRAM);


			case CURVE -> new Edge(FigureType.CURVE);

			case SKETCH -> new Edge(FigureType.SKETCH);

			case POLYGON -> new Edge(FigureType.POLYGON);

			// Any DrawingType not listed above gets a Figure built with no type.
			default -> new Figure();
		};
		return drawItem;
	}

}
