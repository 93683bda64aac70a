/*
 * Three keyboard modes; TextMouseHandler switches between TEXT and MOVE while editing text.
 */
package net.bravavia.draw.enums;

public enum KeyboardHandlerType {
    TEXT, MOVE, MAP;
}
