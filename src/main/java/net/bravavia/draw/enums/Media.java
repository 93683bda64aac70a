/*
 * Two constants, SCREEN and PRINT; the enum declares no other members.
 */
package net.bravavia.draw.enums;

public enum Media {
    SCREEN, PRINT;
}
