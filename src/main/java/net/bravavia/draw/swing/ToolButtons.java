/*
 * Builds a narrow vertical column of drawing-tool toggle buttons plus guide and grid check boxes,
 * and turns their clicks into drawing modes. Each click reaches actionPerformed, which updates the
 * frame's insert menu or status and then calls setButtonMode. setButtonMode sets the canvas draw
 * type and mouse handler, switches the tool panel and picks the active dialog in a DialogGroup.
 * The horizontal and vertical tools share one slot in the column and open a popup ButtonDialog
 * with two alternate buttons, whose choice comes back through toggleButton. Sizes start at 46
 * pixels and shrink to 44 everywhere except on Mac OS X.
 */
package net.bravavia.draw.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.MainFrame;
import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.enums.MouseHandlerType;
import net.bravavia.draw.util.FileUtils;
import net.bravavia.draw.util.Messages;

/**
 * A panel which holds the drawing tool buttons and the guide and grid check boxes.
 */
public class ToolButtons extends JPanel implements ActionListener
{
	/**
	 * Supplies the canvas, the tool panel, the theme flag and the owner for the dialogs, and
	 * receives status text and insert-menu selections.
	 */
	private final MainFrame frame;

	private final DrawingCanvas canvas;

	/**
	 * Read from the frame only after initComponents, so setButtonMode must not run before the
	 * constructor returns; initComponents selects its first button without going through
	 * setButtonMode.
	 */
	private final ToolPanel jToolPanel;

	/**
	 * Holds lineDialog and dummyDialog as "dialog" property listeners; setButtonMode hands it the
	 * dialog that belongs to the chosen tool.
	 */
	private DialogGroup dialogs;
	/**
	 * Mode codes for setButtonMode. BUTT_HORIZ and BUTT_VERT both map to the single slot at index
	 * 2 in the column, and the insert-menu index used for each tool in actionPerformed is its code
	 * minus one.
	 */
	public static final int BUTT_SELECT = 0;
	public static final int BUTT_LINE = 1;
	public static final int BUTT_HORIZ = 2;
	public static final int BUTT_VERT = 3;
	public static final int BUTT_CIRC = 4;
	public static final int BUTT_SQUARE = 5;
	public static final int BUTT_TRI = 6;
	public static final int BUTT_HEX = 7;
	public static final int BUTT_PENT = 8;
	public static final int BUTT_POLY = 9;
	public static final int BUTT_SKETCH = 10;
	public static final int BUTT_TEXT = 11;
	/**
	 * Matches any os.name whose lowercase form starts with "mac os x"; when this is false,
	 * initPlatform shrinks every item from 46 to 44 pixels.
	 */
	private static final boolean MAC_OS_X = System.getProperty ("os.name").toLowerCase ().startsWith ("mac os x");

	//{{{ Private members
	private javax.swing.ButtonGroup jSelectGroup;

	private JToggleButton jButtSelect;

	/**
	 * A ToggleButton built from the frame, whose isClicked result decides in setButtonMode whether
	 * the popup is toggled.
	 */
	private ToggleButton jButtHorizontal;

	/**
	 * Added to jSelectGroup but not to the panel at first; setButtonMode swaps it into slot 2 when
	 * the vertical tool is chosen.
	 */
	private ToggleButton jButtVertical;

	private JToggleButton jButtLine;

	private JToggleButton jButtCircle;

	private JToggleButton jButtSquare;

	private JToggleButton jButtTriangle;

	private JToggleButton jButtHexagon;

	private JToggleButton jButtPentagram;

	private JToggleButton jButtSketch;

	private JToggleButton jButtPolygon;

	private JToggleButton jButtText;

	/**
	 * Shown inside lineDialog rather than the panel. It gets no listener or action command here
	 * and is not part of jSelectGroup.
	 */
	private JToggleButton jButtHoriz2;

	private JToggleButton jButtVert2;

	private JCheckBox jGridBox;

	private JLabel jGridLabel;

	private JCheckBox jGuideBox;

	private JLabel jGuideLabel;

	/**
	 * Handed to dialogs.setDialog for every tool except horizontal and vertical, so that
	 * lineDialog is no longer the current dialog.
	 */
	private ButtonDialog dummyDialog;

	private ButtonDialog lineDialog;
	//}}}

	//{{{ - ToolButtons (MainFrame) : Constructor
	public ToolButtons (MainFrame frame)
	{
		this.frame = frame;
		this.canvas = frame.getCanvas ();

		// initComponents needs the frame already stored, because ToggleButton, ButtonDialog and
		// the dark-theme check all read it.
		initComponents ();

		this.jToolPanel = frame.getToolPanel ();
	}
	//}}}

	//{{{ - initComponents () : void
	private void initComponents ()
	{
		//{{{ Instantiate buttons
		this.setBackground (UIManager.getDefaults ().getColor ("Panel.background"));
		// A one-pixel border with alpha zero reserves spacing around the column without drawing
		// anything.
		this.setBorder (javax.swing.BorderFactory.createLineBorder (new Color (0, 0, 0, 0), 1));
		this.setFocusable (false);
		// Width is fixed and height is left at zero, so the BoxLayout below stacks the children
		// vertically and takes its height from them.
		this.setMinimumSize (new java.awt.Dimension (46, 0));
		this.setPreferredSize (new java.awt.Dimension (46, 0));
		this.setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

		// Puts all twelve tool buttons in one exclusive group, so selecting one deselects the
		// rest.
		jSelectGroup = new javax.swing.ButtonGroup ();
		// makeButtonListener returns its argument, so each button is created, registered with this
		// listener and stored in a single expression.
		jButtSelect = makeButtonListener (new JToggleButton ());
		jButtLine = makeButtonListener (new JToggleButton ());
		// Assigned before registration because makeButtonListener returns JToggleButton, while
		// these fields have the ToggleButton type.
		jButtHorizontal = new ToggleButton (frame);
		makeButtonListener (jButtHorizontal);
		jButtVertical = new ToggleButton (frame);
		makeButtonListener (jButtVertical);
		jButtCircle = makeButtonListener (new JToggleButton ());
		jButtSquare = makeButtonListener (new JToggleButton ());
		jButtTriangle = makeButtonListener (new JToggleButton ());
		jButtHexagon = makeButtonListener (new JToggleButton ());
		jButtPentagram = makeButtonListener (new JToggleButton ());
		jButtPolygon = makeButtonListener (new JToggleButton ());
		jButtSketch = makeButtonListener (new JToggleButton ());
		jButtText = makeButtonListener (new JToggleButton ());
		jGridBox = makeCheckBoxListener (new JCheckBox ());
		jGridLabel = new JLabel ();
		jGuideBox = makeCheckBoxListener (new JCheckBox ());
		jGuideLabel = new JLabel ();
		//}}}

		jSelectGroup.add (jButtSelect);
		jButtSelect.setToolTipText (Messages.get ("tooltip.select"));
		// The action command is the string that actionPerformed switches on, so it must match the
		// case labels there exactly.
		jButtSelect.setActionCommand ("Select");
		jButtSelect.setFocusable (false);
		jButtSelect.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtSelect.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtSelect.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtLine);
		jButtLine.setToolTipText (Messages.get ("shape.line"));
		jButtLine.setActionCommand ("Line");
		jButtLine.setFocusable (false);
		jButtLine.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtLine.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtLine.setPreferredSize (new java.awt.Dimension (46, 46));

		// Both the horizontal and vertical buttons join the group, even though only one of them is
		// in the panel at a time.
		jSelectGroup.add (jButtHorizontal);
		jButtHorizontal.setToolTipText (Messages.get ("shape.horizontal"));
		jButtHorizontal.setActionCommand ("Horizontal");
		jButtHorizontal.setFocusable (false);
		jButtHorizontal.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtHorizontal.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtHorizontal.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtVertical);
		jButtVertical.setToolTipText (Messages.get ("shape.vertical"));
		jButtVertical.setActionCommand ("Vertical");
		jButtVertical.setFocusable (false);
		jButtVertical.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtVertical.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtVertical.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtCircle);
		jButtCircle.setToolTipText (Messages.get ("shape.circle"));
		jButtCircle.setActionCommand ("Circle");
		jButtCircle.setFocusable (false);
		jButtCircle.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtCircle.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtCircle.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtSquare);
		jButtSquare.setToolTipText (Messages.get ("shape.square"));
		jButtSquare.setActionCommand ("Square");
		jButtSquare.setFocusable (false);
		jButtSquare.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtSquare.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtSquare.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtTriangle);
		jButtTriangle.setToolTipText (Messages.get ("shape.triangle"));
		jButtTriangle.setActionCommand ("Triangle");
		jButtTriangle.setFocusable (false);
		jButtTriangle.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtTriangle.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtTriangle.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtHexagon);
		jButtHexagon.setToolTipText (Messages.get ("shape.hexagon"));
		jButtHexagon.setActionCommand ("Hexagon");
		jButtHexagon.setFocusable (false);
		jButtHexagon.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtHexagon.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtHexagon.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtPentagram);
		jButtPentagram.setToolTipText (Messages.get ("shape.pentagram"));
		jButtPentagram.setActionCommand ("Pentagram");
		jButtPentagram.setFocusable (false);
		jButtPentagram.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtPentagram.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtPentagram.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtSketch);
		jButtSketch.setToolTipText (Messages.get ("shape.sketch"));
		jButtSketch.setActionCommand ("Sketch");
		jButtSketch.setFocusable (false);
		jButtSketch.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtSketch.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtSketch.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtPolygon);
		jButtPolygon.setToolTipText (Messages.get ("shape.polygon"));
		jButtPolygon.setActionCommand ("Polygon");
		jButtPolygon.setFocusable (false);
		jButtPolygon.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtPolygon.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtPolygon.setPreferredSize (new java.awt.Dimension (46, 46));

		jSelectGroup.add (jButtText);
		jButtText.setToolTipText (Messages.get ("shape.text"));
		jButtText.setActionCommand ("Text");
		jButtText.setFocusable (false);
		jButtText.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtText.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtText.setPreferredSize (new java.awt.Dimension (46, 46));

		jGridBox.setToolTipText (Messages.get ("tooltip.showGrid"));
		// "toggleGrid" and "toggleAlign" are handled in actionPerformed apart from the tool
		// commands and never call setButtonMode.
		jGridBox.setActionCommand ("toggleGrid");
		jGridBox.setContentAreaFilled (false);
		jGridBox.setFocusable (false);
		jGridBox.setHorizontalAlignment (SwingConstants.CENTER);
		jGridBox.setMaximumSize (new java.awt.Dimension (46, 26));
		jGridBox.setMinimumSize (new java.awt.Dimension (46, 26));
		jGridBox.setPreferredSize (new java.awt.Dimension (46, 26));

		// Takes the look-and-feel default label font and derives a plain 12-point version, which
		// both the grid label and the guide label share.
		Font font = new JLabel ().getFont ();
		font = font.deriveFont (Font.PLAIN, 12f);
		jGridLabel.setFont (font);
		jGridLabel.setHorizontalAlignment (SwingConstants.CENTER);
		jGridLabel.setLabelFor (jGridBox);
		jGridLabel.setText (Messages.get ("label.grid"));
		jGridLabel.setFocusable (false);
		jGridLabel.setMaximumSize (new java.awt.Dimension (46, 16));
		jGridLabel.setMinimumSize (new java.awt.Dimension (46, 16));
		jGridLabel.setPreferredSize (new java.awt.Dimension (46, 16));

		jGuideBox.setToolTipText (Messages.get ("tooltip.enableGuides"));
		jGuideBox.setActionCommand ("toggleAlign");
		jGuideBox.setContentAreaFilled (false);
		jGuideBox.setFocusable (false);
		jGuideBox.setHorizontalAlignment (SwingConstants.CENTER);
		jGuideBox.setMaximumSize (new java.awt.Dimension (46, 26));
		jGuideBox.setMinimumSize (new java.awt.Dimension (46, 26));
		jGuideBox.setPreferredSize (new java.awt.Dimension (46, 26));

		jGuideLabel.setFont (font);
		jGuideLabel.setHorizontalAlignment (SwingConstants.CENTER);
		jGuideLabel.setLabelFor (jGuideBox);
		jGuideLabel.setText (Messages.get ("label.align"));
		jGuideLabel.setFocusable (false);
		jGuideLabel.setMaximumSize (new java.awt.Dimension (46, 16));
		jGuideLabel.setMinimumSize (new java.awt.Dimension (46, 16));
		jGuideLabel.setPreferredSize (new java.awt.Dimension (46, 16));

		// The order of these calls fixes the child indices; jButtHorizontal lands at index 2,
		// which setButtonMode removes and replaces. Adding anything before it would break that
		// swap.
		add (jButtSelect);
		add (jButtLine);
		add (jButtHorizontal);
		add (jButtCircle);
		add (jButtSquare);
		add (jButtTriangle);
		add (jButtHexagon);
		add (jButtPentagram);
		add (jButtSketch);
		add (jButtPolygon);
		add (jButtText);
		add (jGuideBox);
		add (jGuideLabel);
		add (jGridBox);
		add (jGridLabel);

		// Created after the main column so they go only into lineDialog, not into the panel or the
		// selection group.
		jButtHoriz2 = new javax.swing.JToggleButton ();
		jButtVert2 = new javax.swing.JToggleButton ();

		jButtHoriz2.setToolTipText (Messages.get ("shape.horizontal"));
		jButtHoriz2.setFocusable (false);
		jButtHoriz2.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtHoriz2.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtHoriz2.setPreferredSize (new java.awt.Dimension (46, 46));
		// Starts selected, so the popup shows the horizontal choice first.
		jButtHoriz2.setSelected (true);

		jButtVert2.setToolTipText (Messages.get ("shape.vertical"));
		jButtVert2.setFocusable (false);
		jButtVert2.setMaximumSize (new java.awt.Dimension (46, 46));
		jButtVert2.setMinimumSize (new java.awt.Dimension (46, 46));
		jButtVert2.setPreferredSize (new java.awt.Dimension (46, 46));

		// The dialog is given this panel; toggleButton later checks a ButtonDialog argument
		// against this instance.
		lineDialog = new ButtonDialog (frame, this);
		lineDialog.add (jButtHoriz2);
		lineDialog.add (jButtVert2);

		// Must run after jButtHoriz2 and jButtVert2 exist, because initPlatform resizes them as
		// well.
		if (!(MAC_OS_X))
			initPlatform ();
		// Placed after the popup buttons are built, because setImageIcons also sets their icons.
		setImageIcons (frame.isDarkTheme ());

		this.dialogs = new DialogGroup ();

		lineDialog.setWidth (2);
		// Both dialogs listen under the same "dialog" property name, so each setDialog call in
		// setButtonMode reaches them both.
		dialogs.addPropertyChangeListener ("dialog", lineDialog);

		this.dummyDialog = new ButtonDialog (frame, this);
		dialogs.addPropertyChangeListener ("dialog", dummyDialog);

		// Marks the select tool as chosen in the group only. It leaves the canvas, tool panel and
		// dialog state untouched, which also keeps clear of jToolPanel before it is set.
		jSelectGroup.setSelected (jButtSelect.getModel (), true);
	}
	//}}}

	//{{{ # setImageIcons (boolean) : void
	public void setImageIcons (boolean isDarkTheme)
	{
		// Each path is "/images/<name>" with "-alt" added for the dark theme, for example
		// "/images/line-alt.png" when isDarkTheme is true and "/images/line.png" otherwise. Being
		// public, it can be called again to swap every icon after a theme change.
		jButtSelect.setIcon (FileUtils.createMultiDpiImageIcon ("/images/select" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtLine.setIcon (FileUtils.createMultiDpiImageIcon ("/images/line" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtHorizontal.setIcon (FileUtils.createMultiDpiImageIcon ("/images/horizontal" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtVertical.setIcon (FileUtils.createMultiDpiImageIcon ("/images/vertical" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtCircle.setIcon (FileUtils.createMultiDpiImageIcon ("/images/circle" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtSquare.setIcon (FileUtils.createMultiDpiImageIcon ("/images/square" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtTriangle.setIcon (FileUtils.createMultiDpiImageIcon ("/images/triangle" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtHexagon.setIcon (FileUtils.createMultiDpiImageIcon ("/images/hexagon" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtPentagram.setIcon (FileUtils.createMultiDpiImageIcon ("/images/pentagram" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtSketch.setIcon (FileUtils.createMultiDpiImageIcon ("/images/sketch" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtPolygon.setIcon (FileUtils.createMultiDpiImageIcon ("/images/polygon" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtText.setIcon (FileUtils.createMultiDpiImageIcon ("/images/text" + ((isDarkTheme) ? "-alt" : "") + ".png"));

		// The popup buttons reuse the horizontal and vertical images, so they look the same as the
		// tool they stand for.
		jButtHoriz2.setIcon (FileUtils.createMultiDpiImageIcon ("/images/horizontal" + ((isDarkTheme) ? "-alt" : "") + ".png"));
		jButtVert2.setIcon (FileUtils.createMultiDpiImageIcon ("/images/vertical" + ((isDarkTheme) ? "-alt" : "") + ".png"));
	}
	//}}}

	//{{{ # initPlatform () : void
	public void initPlatform ()
	{
		// == Padding of button sides
		setMinimumSize (new java.awt.Dimension (44, 0));
		// Matches the 44-pixel width of the items below so the column fits the smaller buttons.
		setPreferredSize (new java.awt.Dimension (44, 0));

		jButtSelect.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtSelect.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtSelect.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtHorizontal.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtHorizontal.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtHorizontal.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtVertical.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtVertical.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtVertical.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtLine.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtLine.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtLine.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtCircle.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtCircle.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtCircle.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtSquare.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtSquare.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtSquare.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtTriangle.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtTriangle.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtTriangle.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtHexagon.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtHexagon.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtHexagon.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtPentagram.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtPentagram.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtPentagram.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtPolygon.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtPolygon.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtPolygon.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtSketch.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtSketch.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtSketch.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtText.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtText.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtText.setPreferredSize (new java.awt.Dimension (44, 44));

		jGridBox.setMaximumSize (new java.awt.Dimension (44, 26));
		jGridBox.setMinimumSize (new java.awt.Dimension (44, 26));
		jGridBox.setPreferredSize (new java.awt.Dimension (44, 26));

		jGridLabel.setMaximumSize (new java.awt.Dimension (44, 16));
		jGridLabel.setMinimumSize (new java.awt.Dimension (44, 16));
		jGridLabel.setPreferredSize (new java.awt.Dimension (44, 16));

		jGuideBox.setMaximumSize (new java.awt.Dimension (44, 26));
		jGuideBox.setMinimumSize (new java.awt.Dimension (44, 26));
		jGuideBox.setPreferredSize (new java.awt.Dimension (44, 26));

		jGuideLabel.setMaximumSize (new java.awt.Dimension (44, 16));
		jGuideLabel.setMinimumSize (new java.awt.Dimension (44, 16));
		jGuideLabel.setPreferredSize (new java.awt.Dimension (44, 16));

		// The popup buttons shrink too, so they stay the same size as the slot they replace.
		jButtHoriz2.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtHoriz2.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtHoriz2.setPreferredSize (new java.awt.Dimension (44, 44));

		jButtVert2.setMaximumSize (new java.awt.Dimension (44, 44));
		jButtVert2.setMinimumSize (new java.awt.Dimension (44, 44));
		jButtVert2.setPreferredSize (new java.awt.Dimension (44, 44));
	}
	//}}}

	private JToggleButton makeButtonListener (JToggleButton button)
	{
		// Registers this panel as the listener and returns the same button, so construction and
		// wiring fit one line in initComponents.
		button.addActionListener (this);
		return button;
	}

	private JCheckBox makeCheckBoxListener (JCheckBox checkBox)
	{
		// Same pattern as makeButtonListener, for the grid and guide check boxes.
		checkBox.addActionListener (this);
		return checkBox;
	}

	//{{{ + setButtonMode (int) : void
	public void setButtonMode (int control)
	{
		// Each tool case selects its button in the group, sets the canvas draw type and mouse
		// handler, shows the matching tool panel and sets the active dialog. The steps after the
		// switch run for every code.
		switch (control)
		{
			case BUTT_SELECT:
				jSelectGroup.setSelected (jButtSelect.getModel (), true);
				// The select tool clears the draw type and uses the selection mouse handler
				// together with the combo panel.
				canvas.setDrawType (null);
				canvas.changeHandler (MouseHandlerType.SELECTION);
				jToolPanel.setPanel (ToolPanel.COMBO_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_LINE:
				jSelectGroup.setSelected (jButtLine.getModel (), true);
				canvas.setDrawType (DrawingType.LINE);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_HORIZ:
			{
				// Removes whichever of the horizontal or vertical buttons sits at index 2 and puts
				// the horizontal one there. This depends on the add order in initComponents.
				remove (2);
				add (jButtHorizontal, 2);
				repaint (); // force graphical update
				jSelectGroup.setSelected (jButtHorizontal.getModel (), true);
				// Reapplies the current look and feel to the panel's subtree, so the newly
				// inserted button matches the rest.
				SwingUtilities.updateComponentTreeUI (this);
				canvas.setDrawType (DrawingType.HORIZONTAL);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				// The popup is toggled only when isClicked reports true, and it is placed at the
				// button. If it reports false, for example when the call comes from toggleButton
				// or the menu, the tool changes and the dialog's visibility is left alone.
				if (jButtHorizontal.isClicked ())
				{
					lineDialog.setLocation (jButtHorizontal);
					lineDialog.setResizable (false);
					// Toggles visibility, so a first qualifying click opens the popup and a second
					// one closes it.
					lineDialog.setVisible (!lineDialog.isVisible ());
				}
				dialogs.setDialog (lineDialog);
				break;
			}
			case BUTT_VERT:
			{
				// Mirror of the horizontal case: the vertical button replaces the one at index 2
				// and gets the same popup handling.
				remove (2);
				add (jButtVertical, 2);
				repaint (); // force graphical update
				jSelectGroup.setSelected (jButtVertical.getModel (), true);
				SwingUtilities.updateComponentTreeUI (this);
				canvas.setDrawType (DrawingType.VERTICAL);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				if (jButtVertical.isClicked ())
				{
					lineDialog.setLocation (jButtVertical);
					lineDialog.setResizable (false);
					lineDialog.setVisible (!lineDialog.isVisible ());
				}
				dialogs.setDialog (lineDialog);
				break;
			}
			case BUTT_CIRC:
				jSelectGroup.setSelected (jButtCircle.getModel (), true);
				canvas.setDrawType (DrawingType.ELLIPSE);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_SQUARE:
				jSelectGroup.setSelected (jButtSquare.getModel (), true);
				canvas.setDrawType (DrawingType.RECTANGLE);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_TRI:
				jSelectGroup.setSelected (jButtTriangle.getModel (), true);
				canvas.setDrawType (DrawingType.ISOSCELES);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_HEX:
				jSelectGroup.setSelected (jButtHexagon.getModel (), true);
				canvas.setDrawType (DrawingType.HEXAGON);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_PENT:
				jSelectGroup.setSelected (jButtPentagram.getModel (), true);
				canvas.setDrawType (DrawingType.PENTAGRAM);
				canvas.changeHandler (MouseHandlerType.DRAWITEM);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_POLY:
				jSelectGroup.setSelected (jButtPolygon.getModel (), true);
				canvas.setDrawType (DrawingType.POLYGON);
				// Polygon uses the SKETCH mouse handler, the same one as the freehand sketch tool,
				// and differs only in its draw type.
				canvas.changeHandler (MouseHandlerType.SKETCH);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_SKETCH:
				jSelectGroup.setSelected (jButtSketch.getModel (), true);
				canvas.setDrawType (DrawingType.SKETCH);
				canvas.changeHandler (MouseHandlerType.SKETCH);
				jToolPanel.setPanel (ToolPanel.COLOR_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			case BUTT_TEXT:
				jSelectGroup.setSelected (jButtText.getModel (), true);
				canvas.setDrawType (DrawingType.TEXT);
				canvas.changeHandler (MouseHandlerType.TEXT);
				// Only the text tool brings up the font panel; the other drawing tools show the
				// color panel.
				jToolPanel.setPanel (ToolPanel.FONT_PANEL);
				dialogs.setDialog (dummyDialog);
				break;
			// Any unknown code only reselects the select button and the dummy dialog; the draw
			// type, mouse handler and tool panel stay as they were.
			default:
				jSelectGroup.setSelected (jButtSelect.getModel (), true);
				dialogs.setDialog (dummyDialog);
				break;
		}
		// Whenever the tool changes while the text controller is in rich-text mode, the canvas
		// font style goes back to plain and the tool panel's formatting buttons are reset.
		if (canvas.getView ().getTextController ().isRichText ())
		{
			canvas.setFontStyle (Font.PLAIN);
			canvas.getToolPanel ().resetFormattingButtons ();
		}
		// Every call, including the default case, returns keyboard editing to MOVE.
		canvas.getView ().setEditing (KeyboardHandlerType.MOVE);
	}

	/**
	 * Called when a tool button or one of the guide and grid check boxes has been pressed.
	 */
	@Override
	public void actionPerformed (ActionEvent actionEvent)
	{
		// Dispatches on the action command set in initComponents. For the tool commands, the
		// insert-menu index is the BUTT_ code minus one, e.g. "Circle" sends 3 and BUTT_CIRC is 4.
		switch (actionEvent.getActionCommand ())
		{
			case "Select":
				// Select is the one tool that sets a status message instead of an insert-menu
				// entry.
				frame.setStatus (Messages.get ("status.selection"));
				setButtonMode (BUTT_SELECT);
				break;
			case "Line":
				frame.setInsertMenu (0);
				setButtonMode (BUTT_LINE);
				break;
			case "Horizontal":
				frame.setInsertMenu (1);
				setButtonMode (BUTT_HORIZ);
				break;
			case "Vertical":
				frame.setInsertMenu (2);
				setButtonMode (BUTT_VERT);
				break;
			case "Circle":
				frame.setInsertMenu (3);
				setButtonMode (BUTT_CIRC);
				break;
			case "Square":
				frame.setInsertMenu (4);
				setButtonMode (BUTT_SQUARE);
				break;
			case "Triangle":
				frame.setInsertMenu (5);
				setButtonMode (BUTT_TRI);
				break;
			case "Hexagon":
				frame.setInsertMenu (6);
				setButtonMode (BUTT_HEX);
				break;
			case "Pentagram":
				frame.setInsertMenu (7);
				setButtonMode (BUTT_PENT);
				break;
			case "Polygon":
				frame.setInsertMenu (8);
				setButtonMode (BUTT_POLY);
				break;
			case "Sketch":
				frame.setInsertMenu (9);
				setButtonMode (BUTT_SKETCH);
				break;
			case "Text":
				frame.setInsertMenu (10);
				setButtonMode (BUTT_TEXT);
				break;
			case "toggleGrid":
				// Reads the canvas's own grid state rather than the check box. If the grid was
				// hidden, both the grid and snapping are turned on; if shown, both are turned off.
				boolean gridVisible = canvas.isGridVisible ();
				canvas.setGrid (!gridVisible);
				canvas.setSnapTo (!gridVisible);
				// Repaints so the grid change shows at once.
				canvas.repaint ();
				break;
			case "toggleAlign":
				// Unlike the grid box, this passes the check box's own selected state straight to
				// the canvas.
				canvas.setGuideEnabled (jGuideBox.getModel ().isSelected ());
				break;
			default:
				break;
		}
	}
	//}}}

	public void updateComponentUI ()
	{
		// The popup is refreshed on its own, and the horizontal and vertical buttons are redrawn
		// one by one because only one of them is inside the panel at any time.
		SwingUtilities.updateComponentTreeUI (lineDialog);
		redraw (jButtHorizontal);
		redraw (jButtVertical);
	}

	private void redraw (JComponent component)
	{
		// invalidate then validate recomputes the layout right away, and repaint then schedules a
		// redraw with the new sizes.
		component.invalidate ();
		component.validate ();
		component.repaint ();
	}

	//{{{ + toggleButton (ButtonDialog) : void
	public void toggleButton (ButtonDialog dialog)
	{
		// Acts only when the caller is lineDialog; any other dialog is ignored.
		if (dialog.equals (lineDialog))
		{
			// A popup selection of 0 means horizontal and 1 means vertical, using the same
			// insert-menu indices as actionPerformed. Any other value does nothing.
			switch (lineDialog.getSelected ())
			{
				case 0:
					frame.setInsertMenu (1);
					setButtonMode (BUTT_HORIZ);
					break;
				case 1:
					frame.setInsertMenu (2);
					setButtonMode (BUTT_VERT);
					break;
				default:
					break;
			}
		}
	}
	//}}}
}
