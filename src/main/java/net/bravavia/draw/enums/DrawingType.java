/*
 * Lists nineteen drawing kinds; the handlers here fall back to POINT when none is selected.
 */
package net.bravavia.draw.enums;

public enum DrawingType {
    POINT, LINE, HORIZONTAL, VERTICAL, CIRCLE, ELLIPSE, SQUARE,
    RECTANGLE, HEXAGON, ISOHEX, PENTAGRAM, ISOGRAM,
    TRIANGLE, ISOSCELES, POLYGON, CURVE, SKETCH, TEXT, PICTURE;
}
