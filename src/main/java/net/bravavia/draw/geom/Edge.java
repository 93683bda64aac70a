package net.bravavia.draw.geom;

/**
 * A figure made of a path that need not be closed: a line, sketch, curve, polygon or a path taken
 * from an SVG image.
 */
public class Edge extends Figure {

    public Edge() {
    }

    public Edge(FigureType type) {
        super(type);
    }
}
