/*
 * Holds two Boolean flags for the edit menu and announces each change to registered listeners
 * through one shared PropertyChangeSupport, naming the change with the matching PROP_ constant.
 */
package net.bravavia.draw.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class EditMenuBean {

    /**
     * Both flags are null until first set.
     */
    private Boolean textItemSelected;
    private Boolean mapItemSelected;
    public static final String PROP_TEXTITEMSELECTED = "textItemSelected";
    public static final String PROP_MAPITEMSELECTED = "mapItemSelected";
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public EditMenuBean() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public Boolean getTextItemSelected() {
        return textItemSelected;
    }

    public void setTextItemSelected(Boolean textItemSelected) {
        // The old value is read before assignment so listeners receive the old and new pair;
        // PropertyChangeSupport fires no event when both are equal and non-null, so setting the
        // same value twice notifies only once.
        Boolean oldTextItemSelected = this.textItemSelected;
        this.textItemSelected = textItemSelected;
        pcs.firePropertyChange(PROP_TEXTITEMSELECTED, oldTextItemSelected, textItemSelected);
    }

    public Boolean getMapItemSelected() {
        return mapItemSelected;
    }

    public void setMapItemSelected(Boolean mapItemSelected) {
        // Same pattern as the text flag, reported under PROP_MAPITEMSELECTED.
        Boolean oldMapItemSelected = this.mapItemSelected;
        this.mapItemSelected = mapItemSelected;
        pcs.firePropertyChange(PROP_MAPITEMSELECTED, oldMapItemSelected, mapItemSelected);
    }
}
