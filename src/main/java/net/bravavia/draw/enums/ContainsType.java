/*
 * Declares ten constants, among them SHAPE and NONE, and no other members.
 */
package net.bravavia.draw.enums;

public enum ContainsType {
    SHAPE, TL, BL, BR, TR, TT, LL, BB, RR, NONE;
}
