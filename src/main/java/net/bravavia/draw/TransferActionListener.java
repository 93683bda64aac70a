package net.bravavia.draw;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Routes the Edit menu's cut, copy and paste to the component that last held the focus. The
 * menu item's action command is the name of the TransferHandler action, which is looked up in
 * that component's ActionMap.
 */
public class TransferActionListener implements ActionListener, PropertyChangeListener {

    private JComponent focusOwner = null;

    /**
     * Starts tracking the permanent focus owner and returns this listener.
     */
    public TransferActionListener initialize() {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addPropertyChangeListener("permanentFocusOwner", this);
        return this;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object o = e.getNewValue();
        // A focus owner that is no JComponent has no ActionMap, so nothing is routed to it.
        if (o instanceof JComponent component) {
            focusOwner = component;
        } else {
            focusOwner = null;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (focusOwner == null) {
            return;
        }
        String action = e.getActionCommand();
        Action a = focusOwner.getActionMap().get(action);
        if (a != null) {
            a.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, null));
        }
    }

}
