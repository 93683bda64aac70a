/*
 * Declares operations on named styles: detecting, creating, removing, and clearing stored marks.
 */
package net.bravavia.draw.text;

import java.util.Set;

public interface Styler {
    public Set<String> detectStyles();
    public void createStyle(String styleName);
    public void removeStyle(String styleName);
    public void clearStoredMarks();
}
