package net.bravavia.draw;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.bravavia.draw.util.FileUtils;
import net.bravavia.draw.util.Messages;

public class AboutBox extends JDialog implements ActionListener {
    
    protected JLabel titleLabel;
    /**
     * Filled at indexes 0 to 3 in initComponents, and the layout loop reads exactly labelCount
     * entries, so labelCount must match the number of labels created.
     */
    protected JLabel[] aboutLabel;
    /**
     * Top-left corner last computed by setLocation from the requested centre point.
     */
    protected int aboutTop;
    protected int aboutLeft;
    protected Font titleFont;
    protected Font bodyFont;
    
    private JPanel bottomPanel;
    private JPanel textPanel;
    private JLabel copyright1;
    private JLabel copyright2;
    private Font subtitleFont;
            
    /**
     * The label count and the fixed window size below are shared by construction and by the
     * centring arithmetic in setLocation.
     */
    protected static int labelCount = 4;
    protected static int aboutWidth = 300;
    protected static int aboutHeight = 215;

    /**
     * Matched against the lowercased os.name prefix once, when the class loads.
     */
    private static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    
    public AboutBox() {       
	initComponents();
    }
    
    private void initComponents() {
        
        titleFont = new Font("Inter", Font.BOLD, 14);
        if (titleFont == null)
            titleFont = new Font("SansSerif", Font.BOLD, 14);
        
        subtitleFont = new Font("Inter", Font.BOLD, 11);
        if (subtitleFont == null)
            subtitleFont = new Font("SansSerif", Font.BOLD, 11);
        
        bodyFont = new Font("Inter", Font.PLAIN, 10);
        if (bodyFont == null)
            bodyFont = new Font("SansSerif", Font.PLAIN, 10);
        
        getContentPane().setLayout(new BorderLayout(0, 0));

        aboutLabel = new JLabel[labelCount];
        aboutLabel[0] = new JLabel("Gesticulate");
        aboutLabel[0].setFont(titleFont);
        aboutLabel[1] = new JLabel(Messages.get("about.tagline"));
        aboutLabel[1].setFont(subtitleFont);
        aboutLabel[2] = new JLabel("Version 2.1.4");
        aboutLabel[2].setFont(bodyFont);
        String specVer = System.getProperty("java.specification.version");
        // Splitting on a literal dot gives "1.8" as ["1","8"], which uses java.version, while "17"
        // gives ["17"], which uses java.runtime.version.
        String[] elements = specVer.split("\\.");
        // Pre-9 runtimes report a "1.x" specification version
        if (Integer.parseInt(elements[0]) < 2)
            aboutLabel[3] = new JLabel("JRE " + System.getProperty("java.version"));
        else
            aboutLabel[3] = new JLabel("JRE " + System.getProperty("java.runtime.version"));
        aboutLabel[3].setFont(bodyFont);
        
        textPanel = new JPanel();
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        
        // Adds a 5-pixel gap above the column, then 10 pixels before each label.
        textPanel.add(Box.createVerticalStrut(5));
        for (int i = 0; i < labelCount; i++) {
            aboutLabel[i].setAlignmentX(Component.CENTER_ALIGNMENT);
            textPanel.add(Box.createVerticalStrut(10));
            textPanel.add(aboutLabel[i]);
        }
        
        // The BorderLayout constraint strings used here are "Center", then "Last" for the bottom
        // edge, "Before" for the leading edge and "After" for the trailing edge.
        getContentPane().add(textPanel, "Center");
        
        JButton ok = new JButton(Messages.get("button.ok"));
        ok.setAlignmentX(Component.CENTER_ALIGNMENT);
        ok.addActionListener(e -> setVisible(false));
        
        copyright1 = new JLabel("Copyright © 2026 Alex Sample");
        copyright1.setFont(bodyFont);
        copyright1.setAlignmentX(Component.CENTER_ALIGNMENT);
        copyright2 = new JLabel(Messages.get("about.rights"));
        copyright2.setFont(bodyFont);
        copyright2.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.add(copyright1);
        if (MAC_OS_X)
            bottomPanel.add(Box.createVerticalStrut(1));
        bottomPanel.add(copyright2);
        bottomPanel.add(Box.createVerticalStrut(5));
        bottomPanel.add(ok);
        bottomPanel.add(Box.createVerticalStrut(10));
        getContentPane().add(bottomPanel, "Last");
        
        Icon icon = FileUtils.createMultiDpiImageIcon("/gesticulate-48.png");
        JLabel image = new JLabel(icon);
        image.setPreferredSize(new Dimension(65, 48));
        image.setHorizontalAlignment(JLabel.RIGHT);
        getContentPane().add(image, "Before");
        
        JPanel dummyPanel = new JPanel();
        // Uses the same 65 by 48 size as the icon label, so the centre column stays centred
        // horizontally.
        dummyPanel.setPreferredSize(new Dimension(65, 48));
        getContentPane().add(dummyPanel, "After");
        
	  SymWindow aSymWindow = new SymWindow();
          this.addWindowListener(aSymWindow);
        
	  this.pack();
          // pack lays out the children first, then the fixed 300 by 215 size replaces the packed
          // size.
          this.setSize(aboutWidth, aboutHeight);
	}
        
    // Centres the dialog on the given point
    @Override
    public void setLocation(int left, int top) {
        
        // Integer division is used, so a centre of (640, 400) gives left 640 - 150 = 490 and top
        // 400 - 107 = 293.
        aboutLeft = left - (aboutWidth / 2);
        aboutTop = top - (aboutHeight / 2);
        super.setLocation(aboutLeft, aboutTop);
    }
        
    
    @Override
    public void actionPerformed(ActionEvent e) {
        setVisible(false);
    }
    
    /**
     * Hides the dialog when the user asks the window to close, which keeps it available for reuse.
     */
    class SymWindow extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent event) {
                setVisible(false);
         }
    }     
}
