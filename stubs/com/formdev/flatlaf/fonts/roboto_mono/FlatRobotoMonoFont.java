/*
 * Stand-in for FlatLaf's Roboto Mono font package, which no package registry serves: it offers
 * the JDK's own monospaced font under the name that Gesticulate asks for.
 */
package com.formdev.flatlaf.fonts.roboto_mono;

import java.awt.Font;

public class FlatRobotoMonoFont {
    public static final String FAMILY = Font.MONOSPACED;

    /** The logical monospaced font is always there, so nothing needs registering. */
    public static void install() {
    }
}
