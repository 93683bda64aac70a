package net.bravavia.draw.geom;

/**
 * The kinds of Figure: the shape a figure's points make.
 */
public enum FigureType {
    LINE, CIRCLE, SQUARE, TRIANGLE, HEXAGON, PENTAGRAM, CURVE, SKETCH, POLYGON, VECTOR;
}
