/*
 * Shows the keyboard shortcut list in a read-only RTF pane with an OK button that hides the
 * window. After construction, init must run to set the RTF editor kit, the close handler and the
 * size before readDocument fills the pane. readDocument loads the macOS or general shortcut file
 * from the class path and applies the theme background. In dark mode it rewrites one RTF color
 * code on the way in. setLocation is redefined to center the window on the given point, so it
 * depends on the size already being set.
 */
package net.bravavia.draw.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.rtf.RTFEditorKit;

import net.bravavia.draw.MainFrame;
import net.bravavia.draw.util.Messages;
import net.bravavia.draw.util.ReplacingReader;

public class KeyboardHelp extends JFrame implements ActionListener {

    /**
     * Top-left corner last computed by setLocation.
     */
    protected int aboutTop;
    protected int aboutLeft;

    private final MainFrame frame;

    private JEditorPane jEditorPane;
    private JButton jOkButton;
    private JScrollPane jScrollPane;
    private JPanel bottomPanel;

    /**
     * Default size shared by all instances and applied in init.
     */
    protected static int aboutWidth = 500;
    protected static int aboutHeight = 550;

    /**
     * Selects the macOS shortcut file in readDocument.
     */
    private static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
    private static final Logger logger = Logger.getLogger(KeyboardHelp.class.getName());


    public KeyboardHelp(final MainFrame frame) {
        super("");

        this.frame = frame;

        initComponents();
    }

    public void init() {

        // Window listener
        this.addWindowListener(new SymWindow());

        // The kit must be in place before readDocument, so that read parses the text as RTF.
        jEditorPane.setEditorKit(new RTFEditorKit());

        pack();

        // Set window size
        this.setSize(aboutWidth, aboutHeight);
    }

    /**
     * Reads the rich text file with the keyboard shortcuts and applies the
     * theme support.
     */
    public void readDocument(boolean isDarkMode) {

        // Opaque so the theme background set next is actually painted.
        jEditorPane.setOpaque(true);
        jEditorPane.setBackground(frame.getThemeBackgroundColor());

        try {
            // \cf0 selects entry 0 of the RTF color table, and dark mode rewrites every occurrence
            // to entry 1.
            byte[] search = "\\cf0".getBytes("UTF-8");
            byte[] replacement;

            // Swap the default text color code for the alternative one in dark mode
            if (isDarkMode) {
                replacement = "\\cf1".getBytes("UTF-8");
            }
            else {
                // In light mode the search and replacement bytes are equal, so the text passes
                // through unchanged.
                replacement = "\\cf0".getBytes("UTF-8");
            }

            ReplacingReader replacer;

            // Read the document and replace color codes if the dark mode is enabled
            if (MAC_OS_X)
                replacer = new ReplacingReader(new InputStreamReader(getClass().getResource("/accelerators-mac.rtf").openStream()), search, replacement);
            else
                replacer = new ReplacingReader(new InputStreamReader(getClass().getResource("/accelerators.rtf").openStream()), search, replacement);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Load replaced document
            int b;
            // Try-with-resources closes the reader and the resource stream under it after the
            // copy.
            try (replacer) {
                // Copies one character at a time until read returns -1 at the end of the stream.
                while (-1 != (b = replacer.read())) {
                    bos.write(b);
                }
            }

            // The buffered, rewritten text is parsed by the RTF kit and replaces the pane's
            // contents.
            jEditorPane.read(new StringReader(bos.toString()), this);

            // Theme support
            jEditorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            jEditorPane.setFont(new Font("Inter", Font.PLAIN, 14));

        } catch (IOException e) {
            // Read errors are only logged, and the window shows whatever the pane held.
            logger.severe(e.getMessage());
        }
    }


    private void initComponents() {
        jScrollPane = new JScrollPane();
        jEditorPane = new JEditorPane();
        jOkButton = new JButton();

        jEditorPane.setEditable(false);
        jEditorPane.setMargin(new Insets(5, 8, 0, 8));
        jScrollPane.setViewportView(jEditorPane);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(jScrollPane, BorderLayout.CENTER);

        jOkButton.setText(Messages.get("button.ok"));
        // OK hides the window without disposing it, the same as actionPerformed.
        jOkButton.addActionListener(e -> setVisible(false));
        jOkButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        // Glue on both sides of the button centers it in the bottom row.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(jOkButton);
        bottomPanel.add(Box.createHorizontalGlue());
        getContentPane().add(bottomPanel, BorderLayout.PAGE_END);
    }


    @Override
    public void setLocation(int left, int top) {
        Rectangle bounds = getBounds();

        aboutLeft = left - (bounds.width / 2);
        aboutTop = top - (bounds.height / 2);
        
        super.setLocation(aboutLeft, aboutTop);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.setVisible(false); // hide the window
    }


    /**
     * Windowlistener responsible for window close.
     */
    class SymWindow extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent event) {
            // Hides rather than disposes, so the loaded text stays until the next readDocument.
            KeyboardHelp.this.setVisible(false);
        }
    }

}
