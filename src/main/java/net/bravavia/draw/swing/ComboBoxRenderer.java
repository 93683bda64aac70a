package net.bravavia.draw.swing;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows the combo items of ToolPanel, which are the indexes 0, 1, 2, ... of the given images, as
 * those images.
 */
public class ComboBoxRenderer extends JLabel implements ListCellRenderer<Integer> {

    private final ImageIcon[] images;

    public ComboBoxRenderer(ImageIcon[] images) {
        this.images = images;
        setOpaque(true);
        setHorizontalAlignment(CENTER);
        setVerticalAlignment(CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Integer> list, Integer value,
            int index, boolean isSelected, boolean cellHasFocus) {

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // The combo box itself asks with index -1; the value is the item's index either way.
        ImageIcon icon = (value == null || value < 0 || value >= images.length) ? null : images[value];
        setIcon(icon);
        // An image that failed to load shows its number instead.
        setText((icon == null && value != null) ? String.valueOf(value + 1) : null);

        return this;
    }

}
