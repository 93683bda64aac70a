/*
 * Shows an undecorated popup row of toggle buttons beside a toolbar button and reports which one
 * the user picked. Toggle buttons added through add join one ButtonGroup and send their clicks to
 * actionPerformed. That method records the clicked button's index, passes this dialog to the
 * owning ToolButtons through toggleButton, and hides the popup.
 */
package net.bravavia.draw.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ButtonDialog extends JDialog implements ActionListener, PropertyChangeListener {

    ToolButtons toolbar;
    private ButtonGroup group;
    /**
     * Zero-based index of the last picked button, in the order buttons joined the group; it stays
     * 0 until a pick happens.
     */
    private int selection = 0;
    private JPanel panel;

    /**
     * Read once when the class loads; setWidth uses it to choose the button cell size.
     */
    private final static boolean MAC_OS_X =
            System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    public ButtonDialog(JFrame frame, ToolButtons parent) {
        super(frame, true);
        toolbar = parent;
        initComponents();
        pack();
    }

    private void initComponents() {
        setFocusable(false);
        setUndecorated(true);
        // Replaces the modal flag passed to the superclass constructor, so the popup does not
        // block its frame.
        setModal(false);
        setMinimumSize(new Dimension(0, 46));
        setMaximumSize(new Dimension(46, 46));
        setPreferredSize(new Dimension(92, 46));

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        super.add(panel);
        group = new ButtonGroup();

    }

    /**
     * Sizes the popup for n buttons in one row: on Mac OS X each button gets 46 pixels, so n = 3
     * gives 138 by 46; elsewhere the second call replaces that with 44 pixels, giving 132 by 44.
     */
    public void setWidth(int n) {
        setSize(n * 46, 46);
        if (!MAC_OS_X) {
            setSize(n * 44, 44);
        }  // smaller size outside Mac OS X
    }

    private JToggleButton makeButtonListener(JToggleButton b) {
        b.addActionListener(this);
        return b;
    }

    /**
     * Only JToggleButtons join the group and report clicks; any other component is just laid out.
     * Returns the dialog, not the added component.
     */
    public Component add(Component b) {
        panel.add(b);
        if (b instanceof JToggleButton button) {
            group.add(button);
            button.setActionCommand("Button");
            makeButtonListener(button);
        }
        return this;
    }

    /**
     * Puts the popup's top-left corner at the button's bottom-right corner, raised 5 pixels; a 40
     * by 30 button at (100, 200) gives (140, 225). The button must be showing on screen.
     */
    public void setLocation(AbstractButton b) {
        Point position = b.getLocationOnScreen();
        int left = position.x + b.getWidth();
        int top = position.y + b.getHeight();
        this.setLocation(left, top - 5);
    }

    /**
     * Walks the group in the order buttons were added; if no model matches, selection keeps its
     * old value, but the toolbar is still notified.
     */
    public void setSelected(ButtonModel m) {
        int i = 0;
        Enumeration<AbstractButton> buttons = group.getElements();
        while (buttons.hasMoreElements()) {
            if (buttons.nextElement().getModel().equals(m)) {
                selection = i;
            }
            i = i + 1;
        }
        toolbar.toggleButton(this);
    }

    public int getSelected() {
        return selection;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Button")) {
            setSelected(group.getSelection());
            this.setVisible(false);
        }

    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Hides the popup for any change whose new value is an object other than this dialog.
        if (!evt.getNewValue().equals(this)) {
            super.setVisible(false);
        }
    }
}
