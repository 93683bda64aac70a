/*
 * Builds the editor's horizontal tool bar and turns clicks and combo changes into calls on the
 * drawing canvas, its view and the main frame. The controls are created up front, and setPanel
 * clears the bar and re-adds a subset of them in one of three layouts (combo, color, font),
 * recording which one in panelType. The combo boxes and all buttons except the dropper toggle
 * report to the single actionPerformed. It routes font, format and stroke events by their source
 * and the remaining buttons by action command. Public setters push state into the controls from
 * outside, such as colors, stroke and style rows, font, size and formatting toggles.
 */
package net.bravavia.draw.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.MainFrame;
import net.bravavia.draw.geom.ArrowType;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.util.FileUtils;
import net.bravavia.draw.util.Messages;

/**
 * Registered as the action listener of its own controls, so one actionPerformed serves the whole
 * bar.
 */
public final class ToolPanel extends JPanel implements ActionListener {

	/**
	 * Supplies the canvas and receives frame-wide actions: transparency, dropper mode, status
	 * text, snapshot and icon library.
	 */
	private final MainFrame frame;
	private final DrawingCanvas canvas;
	/**
	 * Builds the Stroke objects from a width index and a style name whenever either combo changes.
	 */
	private final Dropper dropper;

	/**
	 * Last colors picked in the dialogs, or read from the canvas at construction; a cancelled
	 * dialog re-applies these values.
	 */
	private Color strokeColor;
	private Color fillColor;

	/**
	 * Layout that setPanel last built; updateComponentUI restores it after refreshing the look and
	 * feel.
	 */
	private int panelType;
	/**
	 * Row of jStrokeCombo and index into strokeStrings; setImageIcons re-selects this row whenever
	 * it rebuilds the combo.
	 */
	private int strokeId;
	private int styleNum;

	/**
	 * Icons in the same order as strokeStrings and styleStrings, rebuilt for the current theme by
	 * setImageIcons.
	 */
	private ImageIcon[] strokeImages;
	private ImageIcon[] styleImages;

	/**
	 * Each name is also an image resource base, '/images/' + name + optional '-alt' + '.png'; a
	 * combo row index equals the list index.
	 */
	List<String> strokeStrings = Arrays.asList("stroke1", "stroke2", "stroke3", "stroke4", "stroke5",
			"stroke6", "stroke7", "stroke8", "stroke9");

	/**
	 * Style names are passed to the dropper and matched in the arrow switch of actionPerformed, so
	 * they double as style keys.
	 */
	List<String> styleStrings = Arrays.asList("style1", "style2", "style3", "style4", "style5",
			"style6", "style7", "style8", "style9", "style10", "style11", "style12", "style13");

	/**
	 * Combo items in this order; setFontCombo looks names up by their position here.
	 */
	List<String> fontFamily = Arrays.asList("Serif", "SansSerif", "Monospaced");
	/**
	 * Index 5 holds "14", the initial selection and the fallback for sizes that are not listed.
	 */
	List<String> fontSize = Arrays.asList("8", "9", "10", "11", "12", "14", "16", "18",
			"20", "22", "24", "26", "28", "36", "48", "72");

	/**
	 * Layout codes for setPanel; INIT_PANEL has no case of its own and falls to the default, which
	 * builds the combo layout.
	 */
	static final int INIT_PANEL = 0;
	static final int COMBO_PANEL = 1;
	static final int COLOR_PANEL = 2;
	static final int FONT_PANEL = 3;

	/**
	 * Detected once from os.name prefixes; they choose strut widths, bar height, top inset and
	 * color-button opacity.
	 */
	private static final boolean MAC_OS_X = (System.getProperty("os.name").toLowerCase().startsWith("mac os x"));
	private static final boolean PC_WIN = (System.getProperty("os.name").toLowerCase().startsWith("windows"));

	private JButton jFillColor; // JButton for fill color
	private JButton jStrokeColor; // JButton for stroke color
	private JButton jVHButton;
	private JButton jPNGButton;
	private JButton jSVGButton;
	private JButton jDateAndTimeButton;
	private JLabel jStrokeLabel;
	private JLabel jFillLabel;
	private JComboBox jStrokeCombo;
	private JComboBox jLineStyleCombo;
	private JComboBox jFontCombo;
	private JComboBox jSizeCombo;

	private JToggleButton jFontBold;    // JToggleButton for bold
	private JToggleButton jFontItalic;  // JToggleButton for italic
	private JToggleButton jFontUnderline; // JToggleButton for underline
	private JToggleButton jDropperButton;
	private JToggleButton jOneToOneButton;
	private JToggleButton jOutlineButton;

	public ToolPanel(MainFrame frame) {

		this.frame = frame;
		this.canvas = frame.getCanvas();
		this.panelType = COMBO_PANEL;
		// Must be set before initComponents, because setImageIcons selects this row when it builds
		// the stroke combo.
		this.strokeId = 3;
		this.styleNum = 0;

		this.dropper = new Dropper();

		initComponents();
		// Goes through the default case, so the bar starts in the combo layout.
		setPanel(INIT_PANEL);

		// Read only after the buttons exist, so their backgrounds can show the canvas's current
		// colors.
		this.strokeColor = canvas.getStrokeColor();
		this.fillColor = canvas.getFillColor();

		jStrokeColor.setBackground(strokeColor);
		jFillColor.setBackground(fillColor);
	}

	/**
	 * Creates and sizes the controls; placement happens later in setPanel. The font toggles must
	 * exist before setImageIcons sets their icons, and canvas.setToolPanel runs only after every
	 * control is built.
	 */
	private void initComponents()
	{
		jStrokeLabel = new JLabel();
		jFillLabel = new JLabel();
		jStrokeColor = new JButton();
		jFillColor = new JButton();

		jVHButton			= new JButton();
		jPNGButton			= new JButton();
		jSVGButton			= new JButton();
		jOutlineButton 		= new JToggleButton();
		jOneToOneButton		= new JToggleButton();
		jDropperButton		= new JToggleButton();
		jDateAndTimeButton	= new JButton();

		jStrokeColor.setBorder(BorderFactory.createEmptyBorder());
		jStrokeColor.setMinimumSize(new Dimension(45, 29));
		jStrokeColor.setMaximumSize(new Dimension(45, 29));
		jStrokeColor.setPreferredSize(new Dimension(45, 29));
		jStrokeColor.setToolTipText(Messages.get("tooltip.strokeColor"));
		// The action command is what the switch in actionPerformed matches; renaming it here needs
		// the same change there.
		jStrokeColor.setActionCommand("Stroke");
		jStrokeColor.setFocusable(false);
		makeButtonListener(jStrokeColor);

		jFillColor.setBorder(BorderFactory.createEmptyBorder());
		jFillColor.setMinimumSize(new Dimension(45, 29));
		jFillColor.setMaximumSize(new Dimension(45, 29));
		jFillColor.setPreferredSize(new Dimension(45, 29));
		jFillColor.setToolTipText(Messages.get("tooltip.fillColor"));
		jFillColor.setActionCommand("Fill");
		jFillColor.setFocusable(false);
		makeButtonListener(jFillColor);

		// setOpaque(true) makes Swing paint the button's background, which is where the chosen
		// colors appear.
		if (MAC_OS_X) {
			jStrokeColor.setOpaque(true);
			jFillColor.setOpaque(true);
		}

		jOutlineButton.setMinimumSize(new Dimension(32, 29));
		jOutlineButton.setMaximumSize(new Dimension(32, 29));
		jOutlineButton.setPreferredSize(new Dimension(32, 29));
		jOutlineButton.setToolTipText(Messages.get("tooltip.outline"));
		// "Opacity" routes to frame.setTransparency with this toggle's selected state.
		jOutlineButton.setActionCommand("Opacity");
		jOutlineButton.setFocusable(false);
		makeButtonListener(jOutlineButton);

		jVHButton.setMinimumSize(new Dimension(32, 29));
		jVHButton.setMaximumSize(new Dimension(32, 29));
		jVHButton.setPreferredSize(new Dimension(32, 29));
		jVHButton.setToolTipText(Messages.get("tooltip.toggleVertical"));
		jVHButton.setActionCommand("VH");
		jVHButton.setFocusable(false);
		makeButtonListener(jVHButton);

		jOneToOneButton.setMinimumSize(new Dimension(32, 29));
		jOneToOneButton.setMaximumSize(new Dimension(32, 29));
		jOneToOneButton.setPreferredSize(new Dimension(32, 29));
		jOneToOneButton.setToolTipText(Messages.get("tooltip.isometric"));
		jOneToOneButton.setActionCommand("OneToOne");
		jOneToOneButton.setFocusable(false);
		makeButtonListener(jOneToOneButton);

		jDropperButton.setMinimumSize(new Dimension(32, 29));
		jDropperButton.setMaximumSize(new Dimension(32, 29));
		jDropperButton.setPreferredSize(new Dimension(32, 29));
		jDropperButton.setToolTipText(Messages.get("tooltip.copyStyles"));
		jDropperButton.setActionCommand("DropperTool");
		jDropperButton.setFocusable(false);

		// The dropper has no action listener and uses an ItemListener instead, so programmatic
		// setSelected calls also switch the frame's dropper mode.
		jDropperButton.addItemListener(e -> frame.setDropperTool(e.getStateChange() == ItemEvent.SELECTED));

		jDateAndTimeButton.setMinimumSize(new Dimension(32, 29));
		jDateAndTimeButton.setMaximumSize(new Dimension(32, 29));
		jDateAndTimeButton.setPreferredSize(new Dimension(32, 29));
		jDateAndTimeButton.setToolTipText(Messages.get("tooltip.dateTime"));
		jDateAndTimeButton.setActionCommand("DateTool");
		jDateAndTimeButton.setFocusable(false);
		makeButtonListener(jDateAndTimeButton);

		jPNGButton.setMinimumSize(new Dimension(32, 29));
		jPNGButton.setMaximumSize(new Dimension(32, 29));
		jPNGButton.setPreferredSize(new Dimension(32, 29));
		jPNGButton.setToolTipText(Messages.get("tooltip.snapshot"));
		jPNGButton.setActionCommand("PNG");
		jPNGButton.setFocusable(false);
		makeButtonListener(jPNGButton);

		jSVGButton.setMinimumSize(new Dimension(32, 29));
		jSVGButton.setMaximumSize(new Dimension(32, 29));
		jSVGButton.setPreferredSize(new Dimension(32, 29));
		jSVGButton.setToolTipText(Messages.get("tooltip.iconLibrary"));
		jSVGButton.setActionCommand("SVG");
		jSVGButton.setFocusable(false);
		makeButtonListener(jSVGButton);

		jStrokeLabel.setText(Messages.get("label.color"));
		jFillLabel.setText(Messages.get("label.fill"));

		jFontCombo = new JComboBox<>();
		jSizeCombo = new JComboBox<>();
		jFontBold = new JToggleButton();
		jFontItalic = new JToggleButton();
		jFontUnderline = new JToggleButton();

		// List.toArray allocates a new array of the list's size when the one passed is shorter, so
		// the model holds all three names.
		jFontCombo.setModel(new javax.swing.DefaultComboBoxModel<>(fontFamily.toArray(new String[fontFamily.size() - 1])));
		// Selected before the listener is attached, so construction does not push a font to the
		// canvas.
		jFontCombo.setSelectedIndex(0);
		jFontCombo.setMaximumSize(new Dimension(114, 27));
		jFontCombo.setMinimumSize(new Dimension(114, 27));
		jFontCombo.setPreferredSize(new Dimension(114, 27));
		jFontCombo.setToolTipText(Messages.get("tooltip.font"));
		jFontCombo.setFocusable(false);

		jFontCombo.addActionListener(this);

		jSizeCombo.setModel(new DefaultComboBoxModel<>(fontSize.toArray(new String[fontSize.size() - 1])));
		// Index 5 is "14"; as with the font combo, it is chosen before the listener exists.
		jSizeCombo.setSelectedIndex(5);
		jSizeCombo.setMaximumSize(new Dimension(70, 27));
		jSizeCombo.setMinimumSize(new Dimension(70, 27));
		jSizeCombo.setPreferredSize(new Dimension(70, 27));
		jSizeCombo.setToolTipText(Messages.get("tooltip.fontSize"));
		jSizeCombo.setFocusable(false);

		jSizeCombo.addActionListener(this);

		jFontBold.setMinimumSize(new Dimension(32, 29));
		jFontBold.setMaximumSize(new Dimension(32, 29));
		jFontBold.setPreferredSize(new Dimension(32, 29));
		jFontBold.setToolTipText(Messages.get("tooltip.bold"));
		jFontBold.setActionCommand("Bold");
		jFontBold.setFocusable(false);
		makeButtonListener(jFontBold);

		jFontItalic.setMinimumSize(new Dimension(32, 29));
		jFontItalic.setMaximumSize(new Dimension(32, 29));
		jFontItalic.setPreferredSize(new Dimension(32, 29));
		jFontItalic.setToolTipText(Messages.get("tooltip.italic"));
		jFontItalic.setActionCommand("Italic");
		jFontItalic.setFocusable(false);
		makeButtonListener(jFontItalic);

		jFontUnderline.setMinimumSize(new Dimension(32, 29));
		jFontUnderline.setMaximumSize(new Dimension(32, 29));
		jFontUnderline.setPreferredSize(new Dimension(32, 29));
		jFontUnderline.setToolTipText(Messages.get("tooltip.underline"));
		jFontUnderline.setActionCommand("Underline");
		jFontUnderline.setFocusable(false);
		makeButtonListener(jFontUnderline);

		// call method that sets the image Icons
		setImageIcons(frame.isDarkTheme());

		canvas.setToolPanel(this);

		// set layout and sizes of combo panel
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setMaximumSize(new Dimension(1, 50));
		setMinimumSize(new Dimension(0, 50));
		setPreferredSize(new Dimension(0, 50));
		setFocusable(false);

		// adjust button positons for Mac OS X
		if (MAC_OS_X) {
			setMaximumSize(new Dimension(1, 52));
			setMinimumSize(new Dimension(0, 52));
			setPreferredSize(new Dimension(0, 52));
			setBorder(new EmptyBorder(5, 0, 0, 0));
		}

	}


	/**
	 * Loads every icon in the light or dark ('-alt') variant and rebuilds both stroke combos from
	 * scratch. Because jStrokeCombo and jLineStyleCombo become new objects, a bar already on
	 * screen keeps the old ones until setPanel adds the fields again. The stroke combo returns to
	 * strokeId and the style combo starts at row 0; both selections happen before
	 * addActionListener, so no event reaches the canvas.
	 */
	public void setImageIcons(boolean isDarkTheme) {

		String altPostfix = (isDarkTheme ? "-alt" : "");

		jOutlineButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/wireframe" + altPostfix + ".png"));
		jDateAndTimeButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/hourglass" + altPostfix + ".png"));
		jVHButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/perpendicular" + altPostfix + ".png"));
		jOneToOneButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/onetoone" + altPostfix + ".png"));
		jDropperButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/dropper" + altPostfix + ".png"));
		jPNGButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/share" + altPostfix + ".png"));
		jSVGButton.setIcon(FileUtils.createMultiDpiImageIcon("/images/image" + altPostfix + ".png"));
		jFontBold.setIcon(FileUtils.createMultiDpiImageIcon("/images/bold" + altPostfix + ".png"));
		jFontItalic.setIcon(FileUtils.createMultiDpiImageIcon("/images/italic" + altPostfix + ".png"));
		jFontUnderline.setIcon(FileUtils.createMultiDpiImageIcon("/images/underline" + altPostfix + ".png"));


		// ** STROKE COMBO ** //

		strokeImages = new ImageIcon[strokeStrings.size()];
		// Items are the Integers 0..n-1, so a selected item is also its index into strokeImages
		// and strokeStrings; the renderer gets the icons in that same order.
		Integer[] strokeIntArray = new Integer[strokeStrings.size()];

		for (int i = 0; i < strokeStrings.size(); i++) {
			strokeIntArray[i] = i;
			strokeImages[i] = FileUtils.createMultiDpiImageIcon("/images/" + strokeStrings.get(i) + altPostfix + ".png");
			// The description is set only when the resource loaded.
			if (strokeImages[i] != null)
				strokeImages[i].setDescription(strokeStrings.get(i));
		}

		jStrokeCombo = new JComboBox<>(strokeIntArray);
		ComboBoxRenderer strokeRenderer = new ComboBoxRenderer(strokeImages);
		strokeRenderer.setPreferredSize(new Dimension(75, 14));
		jStrokeCombo.setRenderer(strokeRenderer);
		// Nine rows, one per stroke, so the list opens without scrolling.
		jStrokeCombo.setMaximumRowCount(9);
		jStrokeCombo.setSelectedIndex(strokeId);
		jStrokeCombo.setToolTipText(Messages.get("tooltip.strokeWidth"));
		jStrokeCombo.setMaximumSize(new Dimension(114, 27));
		jStrokeCombo.setMinimumSize(new Dimension(114, 27));
		jStrokeCombo.setPreferredSize(new Dimension(114, 27));
		jStrokeCombo.setFocusable(false);
		jStrokeCombo.addActionListener(this);


		// ** STYLE COMBO ** //

		styleImages = new ImageIcon[styleStrings.size()];
		Integer[] styleIntArray = new Integer[styleStrings.size()];

		for (int i = 0; i < styleStrings.size(); i++) {
			styleIntArray[i] = i;
			styleImages[i] = FileUtils.createMultiDpiImageIcon("/images/" + styleStrings.get(i) + altPostfix + ".png");
			if (styleImages[i] != null)
				styleImages[i].setDescription(styleStrings.get(i));
		}

		jLineStyleCombo = new JComboBox<>(styleIntArray);

		// Draw the feature on the combo box
		ComboBoxRenderer styleRenderer = new ComboBoxRenderer(styleImages);

		styleRenderer.setPreferredSize(new Dimension(75, 14));
		jLineStyleCombo.setRenderer(styleRenderer);
		// Thirteen rows, one per style.
		jLineStyleCombo.setMaximumRowCount(13);
		jLineStyleCombo.setSelectedIndex(0);
		jLineStyleCombo.setToolTipText(Messages.get("tooltip.strokeStyle"));
		jLineStyleCombo.setMaximumSize(new Dimension(114, 27));
		jLineStyleCombo.setMinimumSize(new Dimension(114, 27));
		jLineStyleCombo.setPreferredSize(new Dimension(114, 27));
		jLineStyleCombo.setFocusable(false);
		jLineStyleCombo.addActionListener(this);

	}


	/**
	 * Each case empties the bar and re-adds shared controls; they are only detached, so their
	 * listeners and state survive the switch. Unknown codes, INIT_PANEL included, produce the
	 * combo layout.
	 */
	public void setPanel(int type) {

		switch (type) {

			case COMBO_PANEL:
				super.removeAll();
				repaint();
				setComboPanel();
				panelType = COMBO_PANEL;
				break;

			case COLOR_PANEL:
				super.removeAll();
				repaint();
				setColorPanel();
				panelType = COLOR_PANEL;
				break;

			case FONT_PANEL:
				super.removeAll();
				repaint();
				setFontPanel();
				panelType = FONT_PANEL;
				break;

			default:
				super.removeAll();
				repaint();
				setComboPanel();
				panelType = COMBO_PANEL;
				break;
		}

	}


	/**
	 * updateComponentTreeUI reaches only components currently in the panel, so the font layout and
	 * then the combo layout are shown in turn. Together they hold every control: the color layout
	 * is a subset of the combo one, and only the font layout has the date button. Example: with
	 * COLOR_PANEL showing, the bar passes through FONT and COMBO and ends back on COLOR.
	 */
	public void updateComponentUI() {

		int panel = panelType;

		setPanel(FONT_PANEL);
		SwingUtilities.updateComponentTreeUI(this);

		setPanel(COMBO_PANEL);
		SwingUtilities.updateComponentTreeUI(this);

		setPanel(panel);

	}


	/**
	 * The widest layout, holding every control except the date button. The glue before the PNG
	 * button absorbs spare width, pinning PNG and SVG to the right edge.
	 */
	private void setComboPanel() {

		// add components to combo editing panel

		if (MAC_OS_X)
			add(Box.createHorizontalStrut(5));
		else
			add(Box.createHorizontalStrut(45));
		add(jStrokeCombo);
		add(Box.createHorizontalStrut(2));
		add(jLineStyleCombo);
		add(Box.createHorizontalStrut(4));
		add(jFillLabel);
		add(Box.createHorizontalStrut(2));
		add(jFillColor);
		add(Box.createHorizontalStrut(2));
		add(jStrokeLabel);
		add(Box.createHorizontalStrut(2));
		add(jStrokeColor);
		add(Box.createHorizontalStrut(4));
		add(jVHButton);
		add(Box.createHorizontalStrut(2));
		add(jDropperButton);
		add(Box.createHorizontalStrut(2));
		add(jOneToOneButton);
		add(Box.createHorizontalStrut(2));
		add(jOutlineButton);
		add(Box.createHorizontalStrut(4));
		add(jFontCombo);
		add(Box.createHorizontalStrut(2));
		add(jSizeCombo);
		add(Box.createHorizontalStrut(2));
		add(jFontBold);
		add(Box.createHorizontalStrut(2));
		add(jFontItalic);
		add(Box.createHorizontalStrut(2));
		add(jFontUnderline);
		add(Box.createHorizontalStrut(2));
		add(Box.createHorizontalGlue());
		add(jPNGButton);
		add(Box.createHorizontalStrut(2));
		add(jSVGButton);
		add(Box.createHorizontalStrut(10));

	}


	/**
	 * The combo layout without the VH button and the font controls.
	 */
	private void setColorPanel() {

		// add components to color editing panel

		if (MAC_OS_X)
			add(Box.createHorizontalStrut(5));
		else
			add(Box.createHorizontalStrut(45));
		add(jStrokeCombo);
		add(Box.createHorizontalStrut(2));
		add(jLineStyleCombo);
		add(Box.createHorizontalStrut(4));
		add(jFillLabel);
		add(Box.createHorizontalStrut(2));
		add(jFillColor);
		add(Box.createHorizontalStrut(2));
		add(jStrokeLabel);
		add(Box.createHorizontalStrut(2));
		add(jStrokeColor);
		add(Box.createHorizontalStrut(4));
		add(jDropperButton);
		add(Box.createHorizontalStrut(2));
		add(jOneToOneButton);
		add(Box.createHorizontalStrut(2));
		add(jOutlineButton);
		add(Box.createHorizontalStrut(2));
		add(Box.createHorizontalGlue());
		add(jPNGButton);
		add(Box.createHorizontalStrut(2));
		add(jSVGButton);
		add(Box.createHorizontalStrut(10));

	}



	/**
	 * Font controls first, then stroke color, VH, dropper and date buttons; there are no fill or
	 * stroke-width controls here.
	 */
	private void setFontPanel() {

		// add components to font editing panel

		if (MAC_OS_X)
			add(Box.createHorizontalStrut(5));
		else
			add(Box.createHorizontalStrut(45));
		add(jFontCombo);
		add(Box.createHorizontalStrut(2));
		add(jSizeCombo);
		add(Box.createHorizontalStrut(4));
		add(jFontBold);
		add(Box.createHorizontalStrut(2));
		add(jFontItalic);
		add(Box.createHorizontalStrut(2));
		add(jFontUnderline);

		if (MAC_OS_X)
			add(Box.createHorizontalStrut(10));
		else if (PC_WIN) {
			add(Box.createHorizontalStrut(8));
		} else
			add(Box.createHorizontalStrut(9));

		add(jStrokeLabel);
		add(Box.createHorizontalStrut(2));
		add(jStrokeColor);
		add(Box.createHorizontalStrut(4));
		add(jVHButton);
		add(Box.createHorizontalStrut(2));
		add(jDropperButton);
		add(Box.createHorizontalStrut(2));
		add(jDateAndTimeButton);
		add(Box.createHorizontalGlue());
		add(jPNGButton);
		add(Box.createHorizontalStrut(2));
		add(jSVGButton);
		add(Box.createHorizontalStrut(10));

	}


	/**
	 * Both overloads register this panel as the listener and hand the same button back, so its
	 * clicks reach actionPerformed.
	 */
	private JButton makeButtonListener(JButton b) {
		b.addActionListener(this);
		return b;
	}


	private JToggleButton makeButtonListener(JToggleButton b) {
		b.addActionListener(this);
		return b;
	}


	/**
	 * Works in two stages: source checks for the font, size, format and stroke combos, then either
	 * the stroke/style branch or the action-command switch. Font, size and format events also
	 * reach that switch, but "Bold", "Italic", "Underline" and JComboBox's default
	 * "comboBoxChanged" match no case, so nothing more happens.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {

		// listen to font combo boxes
		if (actionEvent.getSource().equals(jFontCombo)) {
			canvas.setFontFamily(jFontCombo.getSelectedItem().toString());

		} else if (actionEvent.getSource().equals(jSizeCombo)) {
			String size = jSizeCombo.getSelectedItem().toString();
			// Every item comes from fontSize and is numeric, so parseInt gets a valid number here.
			canvas.setFontSize(Integer.parseInt(size));
		}

		// listen to format buttons
		if (actionEvent.getSource().equals(jFontBold)) {
			// apply is true when the canvas's current style already holds the bit. For example, a
			// style of Font.BOLD | Font.ITALIC (3) gives true for both bold and italic. How the
			// flag is used is up to formatSelectedText.
			boolean apply = (canvas.getFontStyle() & Font.BOLD) == Font.BOLD;
			canvas.getView().getTextController().formatSelectedText(apply, Font.BOLD);
		}

		if (actionEvent.getSource().equals(jFontItalic)) {
			boolean apply = (canvas.getFontStyle() & Font.ITALIC) == Font.ITALIC;
			canvas.getView().getTextController().formatSelectedText(apply, Font.ITALIC);
		}

		// underline uses style bit 4
		if (actionEvent.getSource().equals(jFontUnderline)) {
			boolean apply = (canvas.getFontStyle() & Text.UNDERLINE) == Text.UNDERLINE;
			canvas.getView().getTextController().formatSelectedText(apply, Text.UNDERLINE);

		}

		// listen to combo boxes
		if (actionEvent.getSource().equals(jStrokeCombo)) {
			// The combos hold only Integers, and each item equals its row index.
			strokeId = (Integer) jStrokeCombo.getSelectedItem();
		} else if (actionEvent.getSource().equals(jLineStyleCombo)) {
			styleNum = (Integer) jLineStyleCombo.getSelectedItem();
		}

		if (actionEvent.getSource().equals(jStrokeCombo) || actionEvent.getSource().equals(jLineStyleCombo)) {

			// update stroke and style
			Stroke stroke = dropper.selectStroke(strokeId, styleStrings.get(styleNum));
			// A decorated stroke and a plain one are built from the same width and style, and both
			// go to the canvas.
			Stroke plainStroke = dropper.selectPlainStroke(strokeId, styleStrings.get(styleNum));

			canvas.setStroke(stroke);
			canvas.setPlainStroke(plainStroke);

			// set arrow types for special styles
			switch (styleStrings.get(styleNum)) {
				case "style6" -> canvas.setArrow(ArrowType.END);
				case "style7" -> canvas.setArrow(ArrowType.END);
				case "style8" -> canvas.setArrow(ArrowType.BOTH);
				case "style9" -> canvas.setArrow(ArrowType.BOTH);
				default -> canvas.resetArrow();
			}

		} else {


			// handle button method calls from toolPanel
			switch (actionEvent.getActionCommand()) {
				// showDialog returns null on cancel; the stored strokeColor is then re-applied, so
				// setColor runs either way.
				case "Stroke":
					Color thisColor = JColorChooser.showDialog(frame, "Choose a stroke color",
							canvas.getStrokeColor());
					if (thisColor != null) {
						strokeColor = thisColor;
					}
					setColor(strokeColor);
					break;
				case "Fill":
					thisColor = JColorChooser.showDialog(frame, "Choose a fill color",
							canvas.getFillColor());
					if (thisColor != null) {
						fillColor = thisColor;
					}
					setFillColor(fillColor);
					break;
				case "VH":
					canvas.getView().toggleVertical();
					frame.setStatus(Messages.get("status.toggleVertical"));
					break;
				case "Opacity":
					// Reads the toggle's state after the click has flipped it.
					frame.setTransparency(jOutlineButton.getModel().isSelected());
					break;
				case "OneToOne":
					canvas.setOneToOne(jOneToOneButton.getModel().isSelected());
					break;
				// Acts only when the view is editing and the selection is Text. It inserts the
				// date and time, recomputes the item's size against the canvas, then commits;
				// otherwise the click does nothing.
				case "DateTool": {
					CanvasView view = canvas.getView();
					if (view.isEditing() && view.getSelectedDrawItem() instanceof Text item) {
						view.insertDateAndTime(item);
						item.setDimensions(canvas);
						view.commitSelection();
					}
				}
				break;
				case "PNG":
					frame.snapshotPNG();
					break;
				case "SVG":
					frame.showIconLibrary();
					break;
			}


		}

	}


	/**
	 * ButtonModel.setSelected fires no ActionEvent, so syncing the toggle here does not call
	 * frame.setTransparency again.
	 */
	public void setOpacityButton(boolean isSet) {
		jOutlineButton.getModel().setSelected(isSet);
	}


	public void enablePNGButton(boolean isEnabled) {
		jPNGButton.setEnabled(isEnabled);
	}

	public void enableDropperButton(boolean isEnabled) {
		jDropperButton.setEnabled(isEnabled);
	}



	/**
	 * Only the toggles change; as with setOpacityButton, no ActionEvent reaches actionPerformed.
	 */
	public void resetFormattingButtons() {
		jFontBold.setSelected(false);
		jFontItalic.setSelected(false);
		jFontUnderline.setSelected(false);
	}


	/**
	 * Styles other than bold, italic and underline match no case and are ignored.
	 */
	public void toggleFormattingButton(int style, boolean state) {

		switch (style) {
			case Font.BOLD  -> jFontBold.setSelected(state);
			case Font.ITALIC  -> jFontItalic.setSelected(state);
			case Text.UNDERLINE -> jFontUnderline.setSelected(state);
		}

	}


	/**
	 * setSelectedIndex fires an ActionEvent to this panel, so besides moving the combo it makes
	 * actionPerformed rebuild the stroke for the canvas. strokeId must lie in 0..8.
	 */
	public void setStrokeCombo(int strokeId) {
		jStrokeCombo.setSelectedIndex(strokeId);
	}


	/**
	 * styleId must be one of the style names; its list position is the combo row, and the
	 * resulting event reapplies the stroke and arrow choice.
	 */
	public void setStyleCombo(String styleId) {
		jLineStyleCombo.setSelectedIndex(styleStrings.indexOf(styleId));
	}


	public void setColor(Color color) {
		canvas.setStrokeColor(color);
		jStrokeColor.setBackground(color);
	}


	public void setFillColor(Color color) {
		canvas.setFillColor(color);
		jFillColor.setBackground(color);
	}


	/**
	 * font must be one of fontFamily's names; the combo event then sets that family on the canvas.
	 */
	public void setFontCombo(String font) {
		jFontCombo.setSelectedIndex(fontFamily.indexOf(font));
	}


	/**
	 * Sizes not in the list fall back to index 5, "14", so 13 selects 14; the selection event then
	 * calls canvas.setFontSize.
	 */
	public void setSizeCombo(int size) {
		int index = fontSize.indexOf(String.valueOf(size));
		if (index == -1) index = 5;
		jSizeCombo.setSelectedIndex(index);
	}


	/**
	 * Steps to the next listed size, capped at the last entry. Example: 12 is index 4, so 14 is
	 * chosen, and 72 stays 72. An unlisted size gives -1 + 1 = 0, which selects 8.
	 */
	public void incrementFontSize(int size) {
		int index = fontSize.indexOf(String.valueOf(size)) + 1;
		if (index >= fontSize.size()) index = fontSize.size() - 1;
		jSizeCombo.setSelectedIndex(index);
	}

	/**
	 * Steps down, with a floor at index 0. Example: 14 (index 5) becomes 12. An unlisted size
	 * gives -2 and also lands on 8.
	 */
	public void decrementFontSize(int size) {
		int index = fontSize.indexOf(String.valueOf(size)) - 1;
		if (index < 0) index = 0;
		jSizeCombo.setSelectedIndex(index);
	}


	/**
	 * Formats red, green and blue as two upper-case hex digits each and drops alpha. Example:
	 * Color(255, 128, 0) gives "#FF8000".
	 */
	public String toRGBCode(Color color)
	{
		return String.format( "#%02X%02X%02X",
				color.getRed(),
				color.getGreen(),
				color.getBlue());
	}


}
