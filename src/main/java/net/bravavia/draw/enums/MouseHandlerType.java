/*
 * Five mouse modes: SELECTION, DRAWITEM, SKETCH, TEXT and MAP, with nothing else declared.
 */
package net.bravavia.draw.enums;

public enum MouseHandlerType {
    SELECTION, DRAWITEM, SKETCH, TEXT, MAP;
}
