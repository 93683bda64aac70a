package net.bravavia.draw.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds which ButtonDialog belongs to the current tool, as the bound property "dialog". Every
 * dialog listens to it and hides itself when another one becomes current.
 */
public class DialogGroup {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    private ButtonDialog dialog;

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        support.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        support.removePropertyChangeListener(property, listener);
    }

    public ButtonDialog getDialog() {
        return dialog;
    }

    /**
     * Makes the dialog current. Listeners are told only when it differs from the current one.
     */
    public void setDialog(ButtonDialog dialog) {
        ButtonDialog old = this.dialog;
        this.dialog = dialog;
        support.firePropertyChange("dialog", old, dialog);
    }

}
