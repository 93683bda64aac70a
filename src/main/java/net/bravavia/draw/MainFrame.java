/*
 * Builds and runs the main drawing window. initializeFrame reads the theme colours from the user
 * preferences and creates the canvas, tool panel, tool buttons, menus, popup menu and key
 * bindings; it must run before initializeDocument, which attaches a new document to the canvas
 * view and creates the ShareUtils helper that the file commands use. Most menu items register this
 * frame as their ActionListener, and actionPerformed dispatches on the action command string to
 * file, export, sync, layering, tool, map-source, text and theme handlers. An EditMenuBean reports
 * text or map selection changes through propertyChange, which adds or removes edit entries at the
 * top of the canvas popup. Theme colours are shared by the frame, the canvas and the icon classes,
 * and the theme flag and canvas colour are written back to the preferences on exit.
 */
package net.bravavia.draw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.FilesEvent;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.enums.MouseHandlerType;
import net.bravavia.draw.geom.AcceptIcon;
import net.bravavia.draw.geom.QuitIcon;
import net.bravavia.draw.maps.MapService;
import net.bravavia.draw.network.Document;
import net.bravavia.draw.network.Endpoint;
import net.bravavia.draw.swing.EditMenuBean;
import net.bravavia.draw.swing.IconLibrary;
import net.bravavia.draw.swing.KeyboardHelp;
import net.bravavia.draw.swing.LicenceScreen;
import net.bravavia.draw.swing.ToolButtons;
import net.bravavia.draw.swing.ToolPanel;
import net.bravavia.draw.util.FileUtils;
import net.bravavia.draw.util.Messages;

/**
 * Main application frame for the Gesticulate drawing program.
 */
public final class MainFrame extends javax.swing.JFrame implements ActionListener, PropertyChangeListener {
	
	/**
	 * Created in initializeFrame. Its view holds the document and carries out the selection, sync,
	 * layering and text operations that actionPerformed dispatches.
	 */
	private DrawingCanvas canvas;
	
	/**
	 * Set in initializeDocument to a new Document and handed to the canvas view; within this class
	 * it is read nowhere else.
	 */
	private Endpoint document;
	
	private ToolPanel toolPanel;
	
	private ToolButtons toolButtons;
	
	private AboutBox aboutBox;
	
	private KeyboardHelp helpBox;
	
	private LicenceScreen licenceBox;
	
	private IconLibrary libraryBox;
	
	/**
	 * Assigned only in initializeDocument, so the Open, Save, export, picture and file-drop paths
	 * need that call to have run first.
	 */
	private ShareUtils share;
	
	private ConfigSetup config;
	
	private EditMenuBean editMenuBean;
	
	/**
	 * File the current drawing was read from or is written to. While it is null, Save goes through
	 * exportCanvas instead of writeCanvas. New clears it, and Open, loadCanvas, openCanvas and
	 * setCanvasFile set it.
	 */
	private File canvasFile = null;
	
	/**
	 * Taken from the "darkTheme" preference at start and saved again on exit; setTheme assigns it
	 * only as its last step.
	 */
	private boolean isDarkTheme;
	
	/**
	 * Base colour of the current theme: (51,51,51) for dark, white for light.
	 */
	private Color themeBackgroundColor;
	
	/**
	 * Always derived by getThemeColor from the canvas or theme background, giving a darker shade
	 * of it; it is also given to AcceptIcon at start.
	 */
	private Color themeFillColor;
	
	/**
	 * Accent colour paired with the theme: (192,196,129) for dark, black for light.
	 */
	private Color themeAccentColor;
	
	/**
	 * Colour painted behind the drawing. It matches the theme background unless a saved
	 * "canvasColor" preference or the Background dialog chose another, and setTheme resets it to
	 * the theme background.
	 */
	private Color canvasBackgroundColor;

	/**
	 * Read once when the frame object is created; the derived sizes below do not follow later
	 * screen changes.
	 */
	private final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	/**
	 * Fixed frame width in pixels, also used to place the icon library just right of the frame.
	 */
	private final int sceneWidth = 1000;
	
	/**
	 * Small screens get their full height, others a fixed 864: a 900-pixel-high screen gives 900,
	 * a 1080-pixel one gives 864.
	 */
	private final int sceneHeight = (screenSize.getHeight() < 960) ? (int)screenSize.getHeight() : 864;
	
	/**
	 * The cast applies to the difference before the integer division: a 1920-wide screen gives
	 * (1920 - 1000) / 3 = 306. Screens narrower than 1000 give a negative left edge.
	 */
	private final int frameLeft = (int)(screenSize.getWidth() - sceneWidth) / 3;
	
	/**
	 * With a 1080-high screen, (1080 - 864) / 5 truncates to 43; screens under 960 high give 0
	 * because sceneHeight equals the screen height.
	 */
	private final int frameTop = (int)(screenSize.getHeight() - sceneHeight) / 5;

	/**
	 * Codes for setInsertMenu. For each tool command, actionPerformed passes toolButtons a mode
	 * one higher than the code, so MENU_LINE 0 goes with mode 1 and MENU_TEXT 10 with mode 11.
	 */
	public static final int MENU_LINE = 0;
	
	public static final int MENU_HORIZ = 1;

	public static final int MENU_VERT = 2;

	public static final int MENU_CIRC = 3;
	
	public static final int MENU_SQUARE = 4;
	
	public static final int MENU_TRI = 5;
	
	public static final int MENU_HEX = 6;
	
	public static final int MENU_PENT = 7;
	
	public static final int MENU_POLY = 8;

	public static final int MENU_SKETCH = 9;

	public static final int MENU_TEXT = 10;

	/**
	 * Lower-cases os.name before the prefix test. It chooses the Meta or Ctrl shortcut modifier,
	 * the toolbar layout, whether Quit and About become menu items, and whether the Desktop
	 * handlers are registered.
	 */
	private static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

	private static final Logger logger = Logger.getLogger(MainFrame.class.getName());
	
	/** 
	 * Initializes the frame's components using the given configuration.
	 */
	public void initializeFrame(ConfigSetup config) {

		// Must run before initializeDocument and before any other method here, because it creates
		// the canvas, panels and menu items that they all use.
		this.config = config;
		// Boolean.parseBoolean returns false for a missing property, so the light theme is the
		// default.
		isDarkTheme = Boolean.parseBoolean(config.getUserPreferences().getProperty("darkTheme"));

		// The same colour pairs are set again in setTheme; a change to one should be mirrored in
		// the other.
		if (isDarkTheme == true) {
			themeBackgroundColor = new Color(51, 51, 51);
			themeAccentColor = new Color(192, 196, 129);
		} else {
			themeBackgroundColor = java.awt.Color.white;
			themeAccentColor = java.awt.Color.black;
		}

		// A saved colour is expected as "#RRGGBB", the form toRGBCode writes; "#1A2B3C", for
		// example, becomes (26,43,60). A malformed value throws from fromRGBCode and aborts the
		// whole initialisation.
		Optional<String> canvasColor = Optional.ofNullable(config.getUserPreferences().getProperty("canvasColor"));
		canvasBackgroundColor = canvasColor.isPresent() ? fromRGBCode(canvasColor.get()) : themeBackgroundColor;
		
		// The fill colour follows whichever colour the canvas actually shows, the saved one or the
		// theme background.
		themeFillColor = (canvasColor.isPresent()) ? getThemeColor(fromRGBCode(canvasColor.get())) : getThemeColor(themeBackgroundColor);
		
        // Creates the menu bar, status panel and menu items, which every step below relies on.
        initComponents();
		
		canvas = new DrawingCanvas(this);
        canvas.init();

        // The canvas is taller than the viewport made below, so it scrolls vertically; horizontal
        // scrolling is switched off later.
        canvas.setPreferredSize(new Dimension(920, 1300));
		
		toolPanel = new ToolPanel(this);

        // On other systems the tool panel sits directly at the top of the content pane.
        if (!MAC_OS_X) {
            getContentPane().add(toolPanel, BorderLayout.NORTH);
        } else {
            JPanel buttonPanel = new JPanel();
            // This FlatLaf client property makes the empty panel a placeholder for the macOS
            // window buttons, so the tool panel starts to their right.
            buttonPanel.putClientProperty("FlatLaf.fullWindowContent.buttonsPlaceholder", "mac");
            JPanel toolBarPanel = new JPanel(new BorderLayout());
            toolBarPanel.add(buttonPanel, BorderLayout.WEST);
            toolBarPanel.add(toolPanel, BorderLayout.CENTER);
            getContentPane().add(toolBarPanel, BorderLayout.NORTH);
        }
		
		toolButtons = new ToolButtons(this);
		// BEFORE_LINE_BEGINS is the line-start side, the left edge in a left-to-right layout.
		getContentPane().add(toolButtons, BorderLayout.BEFORE_LINE_BEGINS);
		
		// Sets the Insert and map radio groups to the same defaults that initComponents marks
		// selected.
		jInsertGroup.setSelected(jMenuHorizontal.getModel(), true);
		jMapGroup.setSelected(jMenuOpenStreetmap.getModel(), true);
		
		// The status area is a JTextArea, so it borrows the usual label font at 12 points to look
		// like a label.
		Font font = new JLabel().getFont();
		font = font.deriveFont(Font.PLAIN, 12f);
		jStatusArea.setFont(font);
	
		AcceptIcon.setColor(themeFillColor);

		// On the light theme the quit icon is a fixed grey rather than the derived fill colour.
		QuitIcon.setColor(isDarkTheme ? themeFillColor : new Color(0xA8A8A8));
		
		// Meta is the default shortcut modifier; the non-macOS branch below replaces it with Ctrl
		// before any accelerator is built.
		int keyModifier = Event.META_MASK;

	    // The scroll pane is built here, not in initComponents, because it wraps the canvas that
	    // was just created.
	    jScrollCanvas = new JScrollPane();
	    jScrollCanvas.getVerticalScrollBar().setUnitIncrement(15);  //defaults to 1
	    jScrollCanvas.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    jScrollCanvas.setBorder(BorderFactory.createEmptyBorder());
	    // Leaves room below the viewport for the menu bar, toolbar and status line: with
	    // sceneHeight 864 the viewport asks for 789 pixels.
	    jScrollCanvas.setPreferredSize(new Dimension(940, sceneHeight - 75));
	    jScrollCanvas.setViewportView(canvas);

		// On macOS, Quit and About come from the application menu through registerForMacOSXEvents,
		// so menu items for them are added only on other systems.
		if (!MAC_OS_X) {
			
			keyModifier = Event.CTRL_MASK;

			jSeparator7 = new javax.swing.JSeparator();
			jFileMenu.add(jSeparator7);

			jQuitItem = new JMenuItem();
			jQuitItem.setText(Messages.get("menu.file.quit")); //$NON-NLS-1$
			// Uses Ctrl directly, which equals keyModifier on this branch.
			jQuitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
			jQuitItem.setActionCommand("Quit"); //$NON-NLS-1$
			makeMenuListener(jQuitItem);
			jFileMenu.add(jQuitItem);
			
			jAboutItem = new JMenuItem();
			jAboutItem.setText(Messages.get("menu.app.about")); //$NON-NLS-1$
			jAboutItem.setActionCommand("About"); //$NON-NLS-1$
			makeMenuListener(jAboutItem);
			jHelpMenu.add(jAboutItem);

		}

		// Shared no-op action; binding a key to it stops that key from reaching the canvas's
		// ancestors.
		Action doNothing = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		
		// This is the canvas's WHEN_FOCUSED map, so these bindings act only while the canvas has
		// keyboard focus.
		InputMap imap = canvas.getInputMap();

		/* Navigation keys are bound to a no-op so that the scroll pane does not
		 * respond to them.
		 */ 
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "doNothing");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "doNothing");
		
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "doNothing");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "doNothing");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "doNothing");
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "doNothing");

		// The name "doNothing" ties the six navigation keys above to the no-op action.
		canvas.getActionMap().put("doNothing", doNothing);

		// File shortcuts use the platform modifier, such as Ctrl+N elsewhere or Cmd+N on macOS;
		// Save As adds Shift to the Save key.
		jNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, keyModifier));
		jOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, keyModifier));
		jSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyModifier));
		jSaveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, keyModifier | Event.SHIFT_MASK));
		jPrintItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, keyModifier));

		// The standard TransferHandler cut, copy and paste actions work through the transfer
		// handler of the component they act on, so installing one on the canvas makes them operate
		// on canvas items.
		canvas.setTransferHandler(new CanvasItemTransferHandler());

		// Binds the shortcuts by the actions' own names, which the action map below resolves to
		// the same actions.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyModifier), TransferHandler.getCutAction().getValue(Action.NAME));
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyModifier), TransferHandler.getCopyAction().getValue(Action.NAME));
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyModifier), TransferHandler.getPasteAction().getValue(Action.NAME));

		ActionMap map = canvas.getActionMap();
		map.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
		map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction()); 
		map.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());

		// One listener serves the Edit menu items and the popup items alike.
		TransferActionListener actionListener = new TransferActionListener().initialize();

		// Add Cut, Copy, Paste options to the Edit menu
		jCutItem = new JMenuItem(Messages.get("menu.edit.cut")); //$NON-NLS-1$
		// The action command carries the TransferHandler action name, which is what identifies the
		// operation to the shared listener.
		jCutItem.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
		jCutItem.addActionListener(actionListener);
		jEditMenu.add(jCutItem);
		
		jCopyItem = new JMenuItem(Messages.get("menu.edit.copy")); //$NON-NLS-1$
		jCopyItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
		jCopyItem.addActionListener(actionListener);
		jEditMenu.add(jCopyItem);

		jPasteItem = new JMenuItem(Messages.get("menu.edit.paste")); //$NON-NLS-1$
		jPasteItem.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
		jPasteItem.addActionListener(actionListener);
		jEditMenu.add(jPasteItem);

		// These accelerators show the shortcuts in the menu; while the canvas has focus, its own
		// key bindings above handle the same keys.
		jCutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, keyModifier));
		jCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, keyModifier));
		jPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, keyModifier));

		jSeparator3 = new javax.swing.JSeparator();
		jEditMenu.add(jSeparator3);
		
		// The Edit menu items and their popup twins share action commands, so both reach the same
		// case in actionPerformed.
		jGroupItem = new JMenuItem(Messages.get("menu.edit.group")); //$NON-NLS-1$
		jGroupItem.setActionCommand("Group"); //$NON-NLS-1$
		jEditMenu.add(jGroupItem);
		makeMenuListener(jGroupItem);

		jUngroupItem = new JMenuItem(Messages.get("menu.edit.ungroup")); //$NON-NLS-1$
		jUngroupItem.setActionCommand("Ungroup"); //$NON-NLS-1$
		jEditMenu.add(jUngroupItem);
		makeMenuListener(jUngroupItem);

		jSeparator4 = new javax.swing.JSeparator();
		jEditMenu.add(jSeparator4);
		
		jSendBackwardsItem = new JMenuItem(Messages.get("menu.edit.sendBackwards")); //$NON-NLS-1$
		jSendBackwardsItem.setActionCommand("SendBackwards"); //$NON-NLS-1$
		jEditMenu.add(jSendBackwardsItem);
		makeMenuListener(jSendBackwardsItem);

		jBringForwardsItem = new JMenuItem(Messages.get("menu.edit.bringForwards")); //$NON-NLS-1$
		jBringForwardsItem.setActionCommand("BringForwards"); //$NON-NLS-1$
		jEditMenu.add(jBringForwardsItem);
		makeMenuListener(jBringForwardsItem);

		jSendToBackItem = new JMenuItem(Messages.get("menu.edit.sendToBack")); //$NON-NLS-1$
		jSendToBackItem.setActionCommand("SendToBack"); //$NON-NLS-1$
		jEditMenu.add(jSendToBackItem);
		makeMenuListener(jSendToBackItem);

		jBringToFrontItem = new JMenuItem(Messages.get("menu.edit.bringToFront")); //$NON-NLS-1$
		jBringToFrontItem.setActionCommand("BringToFront"); //$NON-NLS-1$
		jEditMenu.add(jBringToFrontItem);
		makeMenuListener(jBringToFrontItem);

		jSeparator11 = new javax.swing.JSeparator();
		jEditMenu.add(jSeparator11);
		
		// Starts selected to match enableRichText(true) in initializeDocument.
		jMenuFormattedText = new javax.swing.JCheckBoxMenuItem();
		jMenuFormattedText.setText(Messages.get("menu.edit.formattedText")); //$NON-NLS-1$
		jMenuFormattedText.setActionCommand("RichText"); //$NON-NLS-1$
		jMenuFormattedText.setSelected(true);
		jEditMenu.add(jMenuFormattedText);
		makeMenuListener(jMenuFormattedText);

		// The two theme items form one radio group, and the selection below shows the theme loaded
		// from the preferences.
		jMenuSetLightLaf = new javax.swing.JRadioButtonMenuItem();
		jMenuSetLightLaf.setText(Messages.get("menu.edit.lightTheme")); //$NON-NLS-1$
		jMenuSetLightLaf.setActionCommand("LightTheme");
		jThemeGroup.add(jMenuSetLightLaf);

		jMenuSetDarkLaf = new javax.swing.JRadioButtonMenuItem();
		jMenuSetDarkLaf.setText(Messages.get("menu.edit.darkTheme")); //$NON-NLS-1$
		jMenuSetDarkLaf.setActionCommand("DarkTheme");
		jThemeGroup.add(jMenuSetDarkLaf);
		
		if (isDarkTheme) {
			jThemeGroup.setSelected(jMenuSetDarkLaf.getModel(), true);
		} else {
			jThemeGroup.setSelected(jMenuSetLightLaf.getModel(), true);
		}

		// These items are appended after the Enact and Sync items that initComponents put in the
		// Tools menu.
		jSeparator14 = new javax.swing.JSeparator();
		jToolsMenu.add(jSeparator14);
		
		jToolsMenu.add(jMenuSetLightLaf);
		makeMenuListener(jMenuSetLightLaf);
		jToolsMenu.add(jMenuSetDarkLaf);
		makeMenuListener(jMenuSetDarkLaf);

		jSeparator15 = new javax.swing.JSeparator();
		jToolsMenu.add(jSeparator15);

		// Opens the colour chooser handled by the "Background" case in actionPerformed.
		jCanvasBackground = new JMenuItem();
		jCanvasBackground.setText(Messages.get("menu.edit.background")); //$NON-NLS-1$
		jCanvasBackground.setActionCommand("Background"); //$NON-NLS-1$
		jToolsMenu.add(jCanvasBackground);
		makeMenuListener(jCanvasBackground);
		
		// Create a popup menu with Cut, Copy, Paste options
		contextMenu = new JPopupMenu();

		// The popup offers cut, copy and paste, grouping and layering, mirroring the Edit menu;
		// the text and map edit items are left out here and are inserted by propertyChange only
		// while such an item is selected.
		jCutContextItem = new JMenuItem(Messages.get("menu.edit.cut")); //$NON-NLS-1$
		jCutContextItem.setActionCommand((String) TransferHandler.getCutAction().getValue(Action.NAME));
		jCutContextItem.addActionListener(actionListener);

		jCopyContextItem = new JMenuItem(Messages.get("menu.edit.copy")); //$NON-NLS-1$
		jCopyContextItem.setActionCommand((String) TransferHandler.getCopyAction().getValue(Action.NAME));
		jCopyContextItem.addActionListener(actionListener);

		jPasteContextItem = new JMenuItem(Messages.get("menu.edit.paste")); //$NON-NLS-1$
		jPasteContextItem.setActionCommand((String) TransferHandler.getPasteAction().getValue(Action.NAME));
		jPasteContextItem.addActionListener(actionListener);

		jGroupContextItem = new JMenuItem(Messages.get("menu.edit.group")); //$NON-NLS-1$
		jGroupContextItem.setActionCommand("Group"); //$NON-NLS-1$
		makeMenuListener(jGroupContextItem);

		jUngroupContextItem = new JMenuItem(Messages.get("menu.edit.ungroup")); //$NON-NLS-1$
		jUngroupContextItem.setActionCommand("Ungroup"); //$NON-NLS-1$
		makeMenuListener(jUngroupContextItem);

		jSendBackwardsContextItem = new JMenuItem(Messages.get("menu.edit.sendBackwards")); //$NON-NLS-1$
		jSendBackwardsContextItem.setActionCommand("SendBackwards"); //$NON-NLS-1$
		makeMenuListener(jSendBackwardsContextItem);

		jBringForwardsContextItem = new JMenuItem(Messages.get("menu.edit.bringForwards")); //$NON-NLS-1$
		jBringForwardsContextItem.setActionCommand("BringForwards"); //$NON-NLS-1$
		makeMenuListener(jBringForwardsContextItem);

		jSendToBackContextItem = new JMenuItem(Messages.get("menu.edit.sendToBack")); //$NON-NLS-1$
		jSendToBackContextItem.setActionCommand("SendToBack"); //$NON-NLS-1$
		makeMenuListener(jSendToBackContextItem);

		jBringToFrontContextItem = new JMenuItem(Messages.get("menu.edit.bringToFront")); //$NON-NLS-1$
		jBringToFrontContextItem.setActionCommand("BringToFront"); //$NON-NLS-1$
		makeMenuListener(jBringToFrontContextItem);

		// Both edit items show the same label and differ only in action command, EditText or
		// EditMap.
		jEditTextItem = new JMenuItem(Messages.get("action.edit")); //$NON-NLS-1$
		jEditTextItem.setActionCommand("EditText"); //$NON-NLS-1$
		makeMenuListener(jEditTextItem);

		jEditMapItem = new JMenuItem(Messages.get("action.edit")); //$NON-NLS-1$
		jEditMapItem.setActionCommand("EditMap"); //$NON-NLS-1$
		makeMenuListener(jEditMapItem);

		// Separators 5 and 6 are fixed in the popup; 12 and 13 travel with the text and map edit
		// items in propertyChange.
		jSeparator5 = new javax.swing.JSeparator();
		jSeparator6 = new javax.swing.JSeparator();
		jSeparator12 = new javax.swing.JSeparator();
		jSeparator13 = new javax.swing.JSeparator();

		contextMenu.add(jCutContextItem);
		contextMenu.add(jCopyContextItem);
		contextMenu.add(jPasteContextItem);
		contextMenu.add(jSeparator5);
		contextMenu.add(jGroupContextItem);
		contextMenu.add(jUngroupContextItem);
		contextMenu.add(jSeparator6);
		contextMenu.add(jSendBackwardsContextItem);
		contextMenu.add(jBringForwardsContextItem);
		contextMenu.add(jSendToBackContextItem);
		contextMenu.add(jBringToFrontContextItem);
		
		// Hands the popup to the canvas; propertyChange keeps changing this same instance
		// afterwards.
		canvas.setPopup(contextMenu);

		// Checks for the FOP PDF graphics class on the class path and greys out PDF export if it
		// is absent.
		try {
			Class.forName("org.apache.fop.svg.PDFDocumentGraphics2D");
		} catch (ClassNotFoundException sne) {
			jPDFItem.setEnabled(false);
		}

		// Does the same for the Batik SVG generator and the SVG export item.
		try {
			Class.forName("org.apache.batik.svggen.SVGGraphics2D");
		} catch (ClassNotFoundException sne) {
			jSVGItem.setEnabled(false);
		}
		
		// Hidden until a caller shows it through getProgress.
		jProgressBar.setVisible(false);

		setIconImage(FileUtils.createMultiDpiImageIcon("/gesticulate-48.png").getImage());

		// BorderLayout keeps one component per region, so this replaces the separator that
		// initComponents placed in CENTER.
		getContentPane().add(jScrollCanvas, BorderLayout.CENTER);

		// Uses the sizes computed from the screen when the fields were set up.
		setSize(new java.awt.Dimension(sceneWidth, sceneHeight));
		setLocation(frameLeft, frameTop);
		
        // windowClosing runs before the default close operation, so exitForm saves the preferences
        // and exits first.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		// Has an effect only on macOS when Desktop is supported.
		registerForMacOSXEvents();
		
	}    
    
	/** Everything should be up to date here once this method is called. */
	public void initializeDocument() {

		// Must follow initializeFrame, since it uses the canvas that method creates.
		document = new Document();

		// The view is initialised before the document is attached and the rich-text and sync flags
		// are set.
		CanvasView view = canvas.getView();

		view.initializeView();

		view.setDocument(document);

		view.enableRichText(true);

		view.setEnableSync(false);  /* Sync is disabled by default. */

		// Handlers are set up only after the view has its document.
		canvas.initializeHandlers();

		// The listener is added before the bean reaches the canvas, so the first selection events
		// already update the popup through propertyChange.
		editMenuBean = new EditMenuBean();
		editMenuBean.addPropertyChangeListener(this);
		canvas.setEditMenuBean(editMenuBean);
		
		// From here on the file, export and picture commands can run.
		share = new ShareUtils(this);
		
		setStatus(Messages.get("status.selection"));

	}
	
	/**
	 * Saves the preferences and ends the JVM; it does not return.
	 */
	private void exitForm(java.awt.event.WindowEvent evt) {

		saveUserPreferences();

		System.exit(0);

    }
    
	/**
	 * Writes the theme flag and the canvas colour, for example "#333333", into the preference
	 * object and hands it back to ConfigSetup. Because canvasColor is always written, the next
	 * start uses it instead of the theme background.
	 */
	private void saveUserPreferences() {

		Properties userPrefs = config.getUserPreferences();

		userPrefs.setProperty("darkTheme", Boolean.toString(isDarkTheme()));
		userPrefs.setProperty("canvasColor", toRGBCode(canvasBackgroundColor));

		config.setUserPreferences(userPrefs);

		logger.finest("set user preferences");

	}

	/**
	 * The method references fit the Desktop handler interfaces: quit's boolean result is discarded
	 * by the void QuitHandler, and openCanvas accepts FilesEvent, the parent type of the event the
	 * open-file handler receives.
	 */
	public void registerForMacOSXEvents() {			    
	    if (MAC_OS_X && Desktop.isDesktopSupported()) {

			Desktop.getDesktop().setAboutHandler(this::about);
	      
			Desktop.getDesktop().setQuitHandler(this::quit);
			
			Desktop.getDesktop().setOpenFileHandler(this::openCanvas);
	          
	    }
	}
	
	/**
	 * The dialog is created once and reused, and the event is not read, which is why the menu path
	 * passes null.
	 */
	public void about(AboutEvent ae) {
		
		if (aboutBox == null) {
			aboutBox = new AboutBox();
		}
		
		// Places the dialog relative to the frame: with the frame at (306,43) and sceneHeight 864,
		// it goes to (806,475).
		aboutBox.setLocation(500 + this.getLocationOnScreen().x, sceneHeight / 2 + this.getLocationOnScreen().y);
		aboutBox.setResizable(false);
		// Refreshes the reused dialog so it picks up a look and feel installed since its last
		// display.
		SwingUtilities.updateComponentTreeUI(aboutBox);
		aboutBox.setVisible(true);
	    
	}

	/**
	 * Saves the preferences before letting the system finish the quit.
	 */
	public boolean quit(QuitEvent qe, QuitResponse qr) {
		
		saveUserPreferences();
		
		qr.performQuit();
		return true;
	    
	}
	
	public void preferences(PreferencesEvent pe) {
		/* Not implemented */
	}
	
	/**
	 * Creates and initialises the dialog once, then reloads its text on every call with the
	 * current theme flag, so the content follows theme changes.
	 */
	public void keyHelp() {

		if (helpBox == null) {
			helpBox = new KeyboardHelp(this);
			helpBox.init();
		}
		
		helpBox.readDocument(isDarkTheme);
		
		// Uses the same placement rule as the About box.
		helpBox.setLocation(500 + this.getLocationOnScreen().x, sceneHeight / 2 + this.getLocationOnScreen().y);

		SwingUtilities.updateComponentTreeUI(helpBox);

		helpBox.setVisible(true);

	}
	
	/**
	 * Follows the same create-once, reload, place and refresh steps as keyHelp.
	 */
	public void licenceHelp() {

		if (licenceBox == null) {
			licenceBox = new LicenceScreen(this);
			licenceBox.init();
		}
		
		licenceBox.readDocument(isDarkTheme);
		
		licenceBox.setLocation(500 + this.getLocationOnScreen().x, sceneHeight / 2 + this.getLocationOnScreen().y);

		SwingUtilities.updateComponentTreeUI(licenceBox);

		licenceBox.setVisible(true);

	}
	
	/**
	 * Each call toggles the library's visibility. It is placed just right of the frame, a quarter
	 * of sceneHeight down, only when first created; later calls keep wherever it was moved.
	 */
	public void showIconLibrary() {
		
		if (libraryBox == null) {

			libraryBox = new IconLibrary(this);
			libraryBox.init();
			libraryBox.setLocation(sceneWidth + this.getLocationOnScreen().x, sceneHeight / 4 + this.getLocationOnScreen().y);

		}
		
		libraryBox.setVisible(!libraryBox.isVisible());
		// resetShift runs on every toggle, whether the library is being shown or hidden.
		libraryBox.resetShift();
		
	}
	

    /** Builds the menu bar and the status panel. */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The three button groups keep exactly one insert tool, one map source and one theme
        // selected at a time.
        jInsertGroup = new javax.swing.ButtonGroup();
        jMapGroup = new javax.swing.ButtonGroup();
        jThemeGroup = new javax.swing.ButtonGroup();
        // The status panel lays out left to right: a 5-pixel strut, the status text, the progress
        // bar and a 50-pixel strut.
        jStatusPanel = new javax.swing.JPanel();
        jStatusArea = new javax.swing.JTextArea();
        jProgressBar = new javax.swing.JProgressBar();
        jSeparator8 = new javax.swing.JSeparator();
        jMenuBar = new javax.swing.JMenuBar();
        jFileMenu = new javax.swing.JMenu();
        jNewItem = new javax.swing.JMenuItem();
        jOpenItem = new javax.swing.JMenuItem();
        // Some items get the frame as listener as soon as they are created; others are registered
        // further down when their text is set.
        makeMenuListener(jOpenItem);
        jSaveItem = new javax.swing.JMenuItem();
        makeMenuListener(jSaveItem);
        jSaveAsItem = new javax.swing.JMenuItem();
        makeMenuListener(jSaveAsItem);
        jSeparator1 = new javax.swing.JSeparator();
        jPrintItem = new javax.swing.JMenuItem();
        jPDFItem = new javax.swing.JMenuItem();
        jSVGItem = new javax.swing.JMenuItem();
        jPNGItem = new javax.swing.JMenuItem();
        jEditMenu = new javax.swing.JMenu();
        jInsertMenu = new javax.swing.JMenu();
        jMenuSlope = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuSlope);
        jMenuHorizontal = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuHorizontal);
        jMenuVertical = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuVertical);
        jMenuCircle = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuCircle);
        jMenuSquare = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuSquare);
        jMenuTriangle = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuTriangle);
        jMenuHexagon = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuHexagon);
        jMenuPentagram = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuPentagram);
        jMenuPolygon = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuPolygon);
        jMenuSketch = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuSketch);
        jMenuText = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuText);
        jSeparator2 = new javax.swing.JSeparator();
        jMenuStreetMap = new javax.swing.JMenuItem();
        makeMenuListener(jMenuStreetMap);
        jSeparator9 = new javax.swing.JSeparator();
        jMenuOpenStreetmap = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuOpenStreetmap);
        jMenuOsmTransport = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuOsmTransport);
        jMenuOsmOutdoors = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuOsmOutdoors);
        jMenuOsmLandscape = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuOsmLandscape);
        jMenuBingMaps = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuBingMaps);
        jMenuBingAerial = new javax.swing.JRadioButtonMenuItem();
        makeMenuListener(jMenuBingAerial);
        jSeparator10 = new javax.swing.JSeparator();
        jMenuPicture = new javax.swing.JMenuItem();
        makeMenuListener(jMenuPicture);
        jMenuSVGItem = new javax.swing.JMenuItem();
        makeMenuListener(jMenuSVGItem);
        jToolsMenu = new javax.swing.JMenu();
        jMenuEnact = new javax.swing.JMenuItem();
        makeMenuListener(jMenuEnact);
        jMenuSync = new javax.swing.JMenuItem();
        makeMenuListener(jMenuSync);
        jHelpMenu = new javax.swing.JMenu();
        jMenuKeyHelp = new javax.swing.JMenuItem();
        makeMenuListener(jMenuKeyHelp);
        jMenuLicenceHelp = new javax.swing.JMenuItem();
        makeMenuListener(jMenuLicenceHelp);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        // The status panel and its text never take focus, so key input stays with the canvas.
        jStatusPanel.setFocusable(false);
        jStatusPanel.setRequestFocusEnabled(false);
        jStatusPanel.setLayout(new javax.swing.BoxLayout(jStatusPanel, javax.swing.BoxLayout.X_AXIS));

        jStatusArea.setEditable(false);
        jStatusArea.setColumns(1);
        jStatusArea.setRows(1);
        jStatusArea.setFocusable(false);
        jStatusArea.setMargin(new Insets(2, 5, 2, 2));
        // Height is held at 20 while the maximum width is unbounded, so the text takes up the
        // spare horizontal space in the BoxLayout.
        jStatusArea.setMinimumSize(new Dimension(7, 16));
        jStatusArea.setOpaque(false);
        jStatusArea.setPreferredSize(new Dimension(300, 20));
        jStatusArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        jStatusPanel.add(javax.swing.Box.createHorizontalStrut(5));
        jStatusPanel.add(jStatusArea);
        jStatusArea.setBorder(BorderFactory.createEmptyBorder());
        // A fully transparent, non-opaque text area lets the panel background show through under
        // any theme.
        jStatusArea.setBackground(new Color(0,0,0,0));

        jProgressBar.setFocusable(false);
        // Preferred and maximum sizes pin the bar at 50 by 20, so BoxLayout gives it no extra
        // width.
        jProgressBar.setPreferredSize(new Dimension(50, 20));
        jProgressBar.setMaximumSize(new Dimension(50, 20));
        jStatusPanel.add(jProgressBar);
        jStatusPanel.add(javax.swing.Box.createHorizontalStrut(50));

        // The status panel takes the bottom of the frame; the separator placed in CENTER is later
        // replaced by the scroll pane.
        getContentPane().add(jStatusPanel, java.awt.BorderLayout.PAGE_END);
        getContentPane().add(jSeparator8, java.awt.BorderLayout.CENTER);

        jFileMenu.setText(Messages.get("menu.file")); //$NON-NLS-1$
        jFileMenu.setFocusable(false);

        jNewItem.setText(Messages.get("menu.file.new")); //$NON-NLS-1$
        makeMenuListener(jNewItem);
        jFileMenu.add(jNewItem);

        jOpenItem.setText(Messages.get("menu.file.open")); //$NON-NLS-1$
        // "Open" matches the case in actionPerformed that chooses and reads a drawing.
        jOpenItem.setActionCommand("Open"); //$NON-NLS-1$
        jFileMenu.add(jOpenItem);

        jSaveItem.setText(Messages.get("menu.file.save")); //$NON-NLS-1$
        jFileMenu.add(jSaveItem);

        jSaveAsItem.setText(Messages.get("menu.file.saveAs")); //$NON-NLS-1$
        jSaveAsItem.setActionCommand("SaveAs"); //$NON-NLS-1$
        jFileMenu.add(jSaveAsItem);

        jFileMenu.add(jSeparator1);

        jPrintItem.setText(Messages.get("menu.file.print")); //$NON-NLS-1$
        jPrintItem.setActionCommand("Print"); //$NON-NLS-1$
        makeMenuListener(jPrintItem);
        jFileMenu.add(jPrintItem);

        jPDFItem.setText(Messages.get("menu.file.exportPdf")); //$NON-NLS-1$
        jPDFItem.setActionCommand("exportPDF"); //$NON-NLS-1$
        makeMenuListener(jPDFItem);
        jFileMenu.add(jPDFItem);

        jSVGItem.setText(Messages.get("menu.file.exportSvg")); //$NON-NLS-1$
        jSVGItem.setActionCommand("exportSVG"); //$NON-NLS-1$
        makeMenuListener(jSVGItem);
        jFileMenu.add(jSVGItem);

        jPNGItem.setText(Messages.get("menu.file.exportImage")); //$NON-NLS-1$
        jPNGItem.setActionCommand("exportPNG"); //$NON-NLS-1$
        makeMenuListener(jPNGItem);
        jFileMenu.add(jPNGItem);

        // Menus appear in the order they are added: File, Edit, Insert, Tools, Help.
        jMenuBar.add(jFileMenu);

        jEditMenu.setText(Messages.get("menu.edit")); //$NON-NLS-1$
        jEditMenu.setFocusable(false);
        jMenuBar.add(jEditMenu);

        jInsertMenu.setText(Messages.get("menu.insert")); //$NON-NLS-1$
        jInsertMenu.setFocusable(false);

        jInsertGroup.add(jMenuSlope);
        jMenuSlope.setText(Messages.get("shape.line")); //$NON-NLS-1$
        jInsertMenu.add(jMenuSlope);

        // Horizontal is the initial drawing tool; initializeFrame selects it again through the
        // group.
        jInsertGroup.add(jMenuHorizontal);
        jMenuHorizontal.setSelected(true);
        jMenuHorizontal.setText(Messages.get("shape.horizontal")); //$NON-NLS-1$
        jInsertMenu.add(jMenuHorizontal);

        jInsertGroup.add(jMenuVertical);
        jMenuVertical.setText(Messages.get("shape.vertical")); //$NON-NLS-1$
        jInsertMenu.add(jMenuVertical);

        jInsertGroup.add(jMenuCircle);
        jMenuCircle.setText(Messages.get("shape.circle")); //$NON-NLS-1$
        jInsertMenu.add(jMenuCircle);

        jInsertGroup.add(jMenuSquare);
        jMenuSquare.setText(Messages.get("shape.square")); //$NON-NLS-1$
        jInsertMenu.add(jMenuSquare);

        jInsertGroup.add(jMenuTriangle);
        jMenuTriangle.setText(Messages.get("shape.triangle")); //$NON-NLS-1$
        jInsertMenu.add(jMenuTriangle);

        jInsertGroup.add(jMenuHexagon);
        jMenuHexagon.setText(Messages.get("shape.hexagon")); //$NON-NLS-1$
        jInsertMenu.add(jMenuHexagon);

        jInsertGroup.add(jMenuPentagram);
        jMenuPentagram.setText(Messages.get("shape.pentagram")); //$NON-NLS-1$
        jInsertMenu.add(jMenuPentagram);

        jInsertGroup.add(jMenuPolygon);
        jMenuPolygon.setText(Messages.get("shape.polygon")); //$NON-NLS-1$
        jInsertMenu.add(jMenuPolygon);

        jInsertGroup.add(jMenuSketch);
        jMenuSketch.setText(Messages.get("shape.sketch")); //$NON-NLS-1$
        jInsertMenu.add(jMenuSketch);

        jInsertGroup.add(jMenuText);
        jMenuText.setText(Messages.get("shape.text")); //$NON-NLS-1$
        jInsertMenu.add(jMenuText);
        jInsertMenu.add(jSeparator2);

        jMenuStreetMap.setText(Messages.get("menu.insert.mapping")); //$NON-NLS-1$
        // "InsertMap" switches the canvas into map editing in actionPerformed.
        jMenuStreetMap.setActionCommand("InsertMap"); //$NON-NLS-1$
        jInsertMenu.add(jMenuStreetMap);
        jInsertMenu.add(jSeparator9);

        jMapGroup.add(jMenuOpenStreetmap);
        // OpenStreetMap is the default map source in the map group.
        jMenuOpenStreetmap.setSelected(true);
        jMenuOpenStreetmap.setText(Messages.get("map.openstreetmap")); //$NON-NLS-1$
        jMenuOpenStreetmap.setActionCommand("StreetMap"); //$NON-NLS-1$
        jInsertMenu.add(jMenuOpenStreetmap);

        jMapGroup.add(jMenuOsmTransport);
        jMenuOsmTransport.setText(Messages.get("map.transport")); //$NON-NLS-1$
        jMenuOsmTransport.setActionCommand("OsmTransport"); //$NON-NLS-1$
        jInsertMenu.add(jMenuOsmTransport);

        jMapGroup.add(jMenuOsmOutdoors);
        jMenuOsmOutdoors.setText(Messages.get("map.outdoors")); //$NON-NLS-1$
        jMenuOsmOutdoors.setActionCommand("OsmOutdoors"); //$NON-NLS-1$
        jInsertMenu.add(jMenuOsmOutdoors);

        jMapGroup.add(jMenuOsmLandscape);
        jMenuOsmLandscape.setText(Messages.get("map.landscape")); //$NON-NLS-1$
        jMenuOsmLandscape.setActionCommand("OsmLandscape"); //$NON-NLS-1$
        jInsertMenu.add(jMenuOsmLandscape);

        jMapGroup.add(jMenuBingMaps);
        jMenuBingMaps.setText(Messages.get("map.bing")); //$NON-NLS-1$
        jMenuBingMaps.setActionCommand("BingMaps"); //$NON-NLS-1$

        jMapGroup.add(jMenuBingAerial);
        jMenuBingAerial.setText(Messages.get("map.bingAerial")); //$NON-NLS-1$
        jMenuBingAerial.setActionCommand("BingAerial"); //$NON-NLS-1$
        jInsertMenu.add(jSeparator10);

        jMenuPicture.setText(Messages.get("menu.insert.image")); //$NON-NLS-1$
        jMenuPicture.setActionCommand("Picture"); //$NON-NLS-1$
        jInsertMenu.add(jMenuPicture);

        jMenuSVGItem.setText(Messages.get("menu.insert.vectorImage")); //$NON-NLS-1$
        jMenuSVGItem.setActionCommand("SVGImage"); //$NON-NLS-1$
        jInsertMenu.add(jMenuSVGItem);

        jMenuBar.add(jInsertMenu);

        jToolsMenu.setText(Messages.get("menu.tools")); //$NON-NLS-1$
        jToolsMenu.setFocusable(false);

        // The label starts as "enable" because initializeDocument leaves sync switched off; the
        // Enact case swaps the label on each toggle.
        jMenuEnact.setText(Messages.get("menu.tools.enableSync")); //$NON-NLS-1$
        jMenuEnact.setActionCommand("Enact"); //$NON-NLS-1$
        jToolsMenu.add(jMenuEnact);

        jMenuSync.setText(Messages.get("menu.tools.sync")); //$NON-NLS-1$
        jToolsMenu.add(jMenuSync);

        jMenuBar.add(jToolsMenu);

        jHelpMenu.setText(Messages.get("menu.help")); //$NON-NLS-1$

        jMenuKeyHelp.setText(Messages.get("menu.help.keyboard")); //$NON-NLS-1$
        jMenuKeyHelp.setActionCommand("KeyHelp"); //$NON-NLS-1$
        jHelpMenu.add(jMenuKeyHelp);

        jMenuLicenceHelp.setText(Messages.get("menu.help.terms")); //$NON-NLS-1$
        jMenuLicenceHelp.setActionCommand("LicenceHelp"); //$NON-NLS-1$
        jHelpMenu.add(jMenuLicenceHelp);

        jMenuBar.add(jHelpMenu);

        // The menu bar is installed last, after all of its menus are filled.
        setJMenuBar(jMenuBar);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Every item passed here delivers its clicks to actionPerformed.
	 */
	private JMenuItem makeMenuListener(JMenuItem m) {

		m.addActionListener(this);
		return m;

	}

	/**
	 * Selects the Insert radio item for a tool code and shows its status text.
	 * ButtonGroup.setSelected changes the model without firing an ActionEvent, so this does not
	 * loop back into actionPerformed.
	 */
	public void setInsertMenu(int control) {

		switch (control) {

		case MENU_LINE:
			setStatus(Messages.get("status.drawLine"));
			jInsertGroup.setSelected(jMenuSlope.getModel(), true);	
			break;
		case MENU_HORIZ:
			setStatus(Messages.get("status.drawHorizontal"));
			jInsertGroup.setSelected(jMenuHorizontal.getModel(), true);
			break;
		case MENU_VERT:
			setStatus(Messages.get("status.drawVertical"));
			jInsertGroup.setSelected(jMenuVertical.getModel(), true);
			break;
		case MENU_CIRC:
			setStatus(Messages.get("status.drawCircle"));
			jInsertGroup.setSelected(jMenuCircle.getModel(), true);
			break;
		case MENU_SQUARE:
			setStatus(Messages.get("status.drawSquare"));
			jInsertGroup.setSelected(jMenuSquare.getModel(), true);
			break;
		case MENU_TRI:
			setStatus(Messages.get("status.drawTriangle"));
			jInsertGroup.setSelected(jMenuTriangle.getModel(), true);
			break;
		case MENU_HEX:
			setStatus(Messages.get("status.drawHexagon"));
			jInsertGroup.setSelected(jMenuHexagon.getModel(), true);
			break;
		case MENU_PENT:
			setStatus(Messages.get("status.drawPentagram"));
			jInsertGroup.setSelected(jMenuPentagram.getModel(), true);
			break;
		case MENU_POLY:
			setStatus(Messages.get("status.drawPolygon"));
			jInsertGroup.setSelected(jMenuPolygon.getModel(), true);
			break;
		case MENU_SKETCH:
			setStatus(Messages.get("status.drawSketch"));
			jInsertGroup.setSelected(jMenuSketch.getModel(), true);
			break;
		case MENU_TEXT:
			setStatus(Messages.get("status.drawText"));
			jInsertGroup.setSelected(jMenuText.getModel(), true);
			break;
		// An unknown code falls back to the horizontal tool and leaves the status text unchanged.
		default:
			jInsertGroup.setSelected(jMenuHorizontal.getModel(), true);
			break;

		}
		
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		
		// Menu items, the popup and anything else this frame is registered on all arrive here;
		// commands with no matching case are ignored.
		String cmd = actionEvent.getActionCommand();

		switch (cmd) {

        // Saves the preferences and exits; the break is never reached.
        case "Quit": //$NON-NLS-1$
			
			saveUserPreferences();
			System.exit(0);
			break;

		case "About": //$NON-NLS-1$

			about(null);
			break;

		case "KeyHelp": //$NON-NLS-1$

			keyHelp();
			break;

		case "LicenceHelp": //$NON-NLS-1$

			licenceHelp();
			break;

		// Clears the view and forgets the file, so the next Save asks for a location.
		case "New": //$NON-NLS-1$

			canvas.getView().clearDocument();
			canvasFile = null;
			break;

		case "Open": //$NON-NLS-1$
			
			setStatus(Messages.get("status.openDrawing"));

			// A null result means the user cancelled, and the current drawing is kept.
			File file = share.chooseCanvas();

			if (file != null) {
				
				// Clears before reading, so the loaded file replaces the drawing, and then
				// remembers it for Save.
				canvas.getView().clearDocument();
				share.readCanvas(file);
				canvasFile = file;

				// Passes mode 0 to the tool buttons after a file is loaded; the tool cases below
				// use modes 1 to 11.
				toolButtons.setButtonMode(0);

			}
			break;

		case "Save": //$NON-NLS-1$

			// Without a remembered file, Save behaves like Save As.
			if (canvasFile == null) {
				share.exportCanvas();
			} else {
				share.writeCanvas(canvasFile);
			}
			break;

		case "SaveAs": //$NON-NLS-1$

			share.exportCanvas();
			break;

		case "Print": //$NON-NLS-1$

			PrinterJob printJob = PrinterJob.getPrinterJob();
			
			// The canvas itself is the Printable that the print job renders.
			printJob.setPrintable(canvas);

			// printDialog returns false when cancelled, and nothing is printed. A PrinterException
			// is logged and shown in the status line.
			if (printJob.printDialog()) {
				
				try {
					printJob.print();
				} catch (PrinterException ex) {
					logger.log(Level.SEVERE, "Printing failed.", ex);
					setStatus(Messages.format("status.printFailed", ex.getMessage()));
				}

			}

			break;

		case "exportPDF": //$NON-NLS-1$

			share.exportPDF();
			break;

		case "exportSVG": //$NON-NLS-1$

			share.exportSVG();
			break;

		case "exportPNG": //$NON-NLS-1$

			share.exportPNG();
			break;
			
		case "Sync": //$NON-NLS-1$

			// The status is shown before the view synchronises.
			setStatus(Messages.get("status.syncInitiated"));
			
			canvas.getView().synchronise();
			break;
			
		case "Picture": //$NON-NLS-1$

			setStatus(Messages.get("status.readingPictures"));
			share.readPictures();
			break;
			
		case "SVGImage": //$NON-NLS-1$

			setStatus(Messages.get("status.readingVectorImages"));
			share.readSVG();
			break;

		case "InsertMap": //$NON-NLS-1$

			// The keyboard and mouse handlers switch to map mode before the map controller creates
			// the map.
			canvas.getView().setEditing(KeyboardHandlerType.MAP);
			canvas.changeHandler(MouseHandlerType.MAP);
			canvas.getMapController().createMap();
			
			break;

		case "EditMap": //$NON-NLS-1$
			
			// Reached from the popup's edit item, which propertyChange inserts only while a map
			// item is selected.
			canvas.editMapItem();
			break;

		case "EditText": //$NON-NLS-1$
			
			// Reached from the popup's edit item, which propertyChange inserts only while a text
			// item is selected.
			canvas.editTextItem();
			break;

		case "Enact": //$NON-NLS-1$

			// The view's sync flag decides the direction; the label is then set to offer the
			// opposite action.
			boolean isSync = canvas.getView().getEnableSync();
			
			if (isSync == false) {

				jMenuEnact.setText(Messages.get("menu.tools.disableSync"));
				// Both branches unlink the document before changing the flag and set it up again
				// afterwards, so the document is rebuilt under the new sync setting.
				canvas.getView().unlinkDocument();
				canvas.getView().setEnableSync(true);
				canvas.getView().initDocument();
				setStatus(Messages.get("status.syncEnabled"));

			} else {

				jMenuEnact.setText(Messages.get("menu.tools.enableSync"));
				canvas.getView().unlinkDocument();
				canvas.getView().setEnableSync(false);
				canvas.getView().initDocument();
				setStatus(Messages.get("status.syncDisabled"));

			}
			
			break;
			
		case "SendToBack": //$NON-NLS-1$

			// The four layering commands and the group and ungroup commands all run only when
			// canRestructureSelection allows it.
			if (canRestructureSelection() == true) {
				canvas.getView().sendToBack();
			}
			break;

		case "BringToFront": //$NON-NLS-1$

			if (canRestructureSelection() == true) {
				canvas.getView().bringToFront();
			}
			break;

		case "SendBackwards": //$NON-NLS-1$

			if (canRestructureSelection() == true) {
				canvas.getView().sendBackwards();
			}
			break;

		case "BringForwards": //$NON-NLS-1$

			if (canRestructureSelection() == true) {
				canvas.getView().bringForwards();
			}
			break;

		case "Group": //$NON-NLS-1$

			if (canRestructureSelection() == true) {
				canvas.getView().groupSelection();
			}
			break;

		case "Ungroup": //$NON-NLS-1$

			if (canRestructureSelection() == true) {
				canvas.getView().ungroupSelection();
			}
			break;

		case "Line": //$NON-NLS-1$

			// Each tool case selects the matching Insert item and status text and then passes the
			// tool buttons the code plus one as their mode.
			setInsertMenu(MainFrame.MENU_LINE);
			toolButtons.setButtonMode(1);
			break;

		case "Horizontal": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_HORIZ);
			toolButtons.setButtonMode(2);
			break;

		case "Vertical": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_VERT);
			toolButtons.setButtonMode(3);
			break;

		case "Circle": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_CIRC);
			toolButtons.setButtonMode(4);
			break;

		case "Square": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_SQUARE);
			toolButtons.setButtonMode(5);
			break;

		case "Triangle": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_TRI);
			toolButtons.setButtonMode(6);
			break;

		case "Hexagon": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_HEX);
			toolButtons.setButtonMode(7);
			break;

		case "Pentagram": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_PENT);
			toolButtons.setButtonMode(8);
			break;

		case "Polygon": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_POLY);
			toolButtons.setButtonMode(9);
			break;
			
		case "Sketch": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_SKETCH);
			toolButtons.setButtonMode(10);
			break;
		
		case "Text": //$NON-NLS-1$

			setInsertMenu(MainFrame.MENU_TEXT);
			toolButtons.setButtonMode(11);
			break;

		case "StreetMap": //$NON-NLS-1$

			// Each map case only changes the canvas map source; the map radio group keeps track of
			// which one is chosen.
			canvas.setMapSource(MapService.STREETMAP);
			break;

		case "OsmTransport": //$NON-NLS-1$

			canvas.setMapSource(MapService.TRANSPORT);
			break;

		case "OsmLandscape": //$NON-NLS-1$

			canvas.setMapSource(MapService.LANDSCAPE);
			break;

		case "OsmOutdoors": //$NON-NLS-1$

			canvas.setMapSource(MapService.OUTDOORS);
			break;

		case "BingMaps": //$NON-NLS-1$

			canvas.setMapSource(MapService.BING);
			break;

		case "BingAerial": //$NON-NLS-1$

			canvas.setMapSource(MapService.AERIAL);
			break;

		case "RichText": //$NON-NLS-1$

			// While an item is being edited the formatting mode stays as it is, and only the
			// checkbox is reset.
			if (canvas.getView().isEditing()) {
				
				/* We reverse because this is the awaited state, not the actual state. */
				jMenuFormattedText.setSelected(jMenuFormattedText.getModel().isSelected() ? false : true);
				
			} else {
				// Outside editing, the view follows the checkbox's new state.
				canvas.getView().enableRichText(jMenuFormattedText.getModel().isSelected() ? true : false);
			}
			
			break;

		case "LightTheme": //$NON-NLS-1$

			// Both theme commands rebuild the whole UI through setTheme.
			setTheme(false);
			break;

		case "DarkTheme": //$NON-NLS-1$

			setTheme(true);
			break;

		case "Background": //$NON-NLS-1$

			// The chooser opens on the theme background, not on the current canvas colour, and
			// returns null if cancelled.
			Color thisColor = JColorChooser.showDialog(this, "Choose background colour", themeBackgroundColor);

			if (thisColor != null) {
				
				// Color(int) ignores alpha, so the stored colour is always opaque; picking
				// (200,100,50), for example, gives a fill of (156,56,6) through getThemeColor.
				canvasBackgroundColor = new Color(thisColor.getRGB());
				themeFillColor = getThemeColor(canvasBackgroundColor);
				
			}
			
			// Runs even after a cancel, in which case it reapplies the colour already in use.
			canvas.setBackground(canvasBackgroundColor);
			break;

		}

	}

	/**
	 * Restructuring needs a selection and is refused while a map is being placed or an item is
	 * being edited.
	 */
	private boolean canRestructureSelection() {

		CanvasView view = canvas.getView();

		return view.hasSelection() && !view.isMapping() && !view.isEditing();

	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only the two selection properties fired by the EditMenuBean are handled; other names are
		// ignored.
		switch (evt.getPropertyName()) {
		
		case "textItemSelected": //$NON-NLS-1$

			if (editMenuBean.getTextItemSelected()) {

				// The separator goes in at index 0 first, then the edit item on top of it, giving
				// edit, separator, cut and so on. Adding a component that is already a child moves
				// it rather than duplicating it.
				contextMenu.insert(jSeparator12, 0);
				contextMenu.insert(jEditTextItem, 0);
				// The refresh applies the current look and feel to the new items, and pack resizes
				// the popup to fit them.
				SwingUtilities.updateComponentTreeUI(contextMenu);
				contextMenu.pack();
				
			} else {
				
				// Container.remove does nothing for a component that is not a child, so repeated
				// false events are harmless.
				contextMenu.remove(jEditTextItem);
				contextMenu.remove(jSeparator12);
				contextMenu.validate();
				
			}

			break;
		
		case "mapItemSelected": //$NON-NLS-1$
			
			// Follows the same pattern as text items; if both kinds are selected, the item
			// inserted most recently appears on top.
			if (editMenuBean.getMapItemSelected()) {
				
				contextMenu.insert(jSeparator13, 0);
				contextMenu.insert(jEditMapItem, 0);
				SwingUtilities.updateComponentTreeUI(contextMenu);
				contextMenu.pack();
				
			} else {
				
				contextMenu.remove(jEditMapItem);
				contextMenu.remove(jSeparator13);
				contextMenu.validate();
				
			}

			break;

		}

	}
	
	public void setCanvasFile(File file) {
		this.canvasFile = file;
	}
	
	/**
	 * Only the first file's extension is tested. A "gst" drawing is read and remembered without
	 * clearing the current one first, unlike openCanvas; otherwise the whole list is read as
	 * pictures. An empty list makes get(0) throw.
	 */
	public void loadCanvas(List<File> files) {

		File file = files.get(0);

		if (FileUtils.getExtension(file).equals("gst")) {

			share.readCanvas(file);
			setCanvasFile(file);

		} else {

			share.readPictures(files);

		}
		
	}

	/**
	 * Invoked by the Desktop open-file handler. A "gst" first file replaces the current drawing
	 * and becomes the Save target; any other file list is read as pictures.
	 */
	public void openCanvas(FilesEvent fe) {
		
		List<File> files = fe.getFiles();
		
		// For a List<File> the instanceof test fails only on a null first element.
		if ((files.get(0) instanceof File) && FileUtils.getExtension(files.get(0)).equals("gst")) {
			
			canvas.getView().clearDocument();
			share.readCanvas(files.get(0));
			setCanvasFile(files.get(0));

		} else {

			share.readPictures(files);

		}
		
	}
	
	public List<File> getImageFiles() {
		return share.getImageFiles();
	}
	
	public void snapshotPNG() {
		share.snapshotPNG();
	}
	
	public void enablePNGButton(boolean isEnabled) {
		toolPanel.enablePNGButton(isEnabled);
	}
	
	/**
	 * Replaces the single-line status text; nothing queues or restores earlier messages.
	 */
	public void setStatus(String s) {
		jStatusArea.setText(s);
	}
	
	/**
	 * true passes 0 to the canvas transparency and shows the outline status, false passes 100.
	 */
	public void setTransparency(boolean isSet) {
		
		if (isSet == true) {
			canvas.setTransparency(0);
			setStatus(Messages.get("status.outline"));
		} else {
			canvas.setTransparency(100);
			setStatus(Messages.get("status.outlineOff"));
		}
		
	}
	
	/**
	 * Passes the flag to the canvas and shows the matching status text.
	 */
	public void setDropperTool(boolean selected) {
		
		if (selected == true) {
			canvas.setDropperTool(true);
			setStatus(Messages.get("status.dropper"));
		} else {
			canvas.setDropperTool(false);
			setStatus(Messages.get("status.dropperOff"));
		}
		
	}

	/**
	 * Resets the canvas colour to the theme background, so a colour chosen with Background is lost
	 * on a theme switch. The look and feel is installed before the canvas, icons, panels and popup
	 * are refreshed so they read the new defaults. The frame is packed to its preferred size and
	 * the flag is stored last; until then isDarkTheme() still reports the old theme, while the
	 * colour getters already return the new colours.
	 */
	public void setTheme(boolean isDarkTheme) {
		
		if (isDarkTheme) {

			themeBackgroundColor = new Color(51, 51, 51);
			themeAccentColor = new Color(192, 196, 129);

			canvasBackgroundColor = themeBackgroundColor;
			themeFillColor = getThemeColor(themeBackgroundColor);

		} else {

			themeBackgroundColor = java.awt.Color.white;
			themeAccentColor = java.awt.Color.black;

			canvasBackgroundColor = themeBackgroundColor;
			themeFillColor = getThemeColor(themeBackgroundColor);

		}

		// Must come before the component-tree updates below, which apply whatever look and feel is
		// installed.
		Gesticulate.installTheme(isDarkTheme);
		
		canvas.setTheme();

		// Here the icon colours come from the canvas's fill colour, not this frame's field.
		AcceptIcon.setColor(canvas.getThemeFillColor());

		QuitIcon.setColor(isDarkTheme ? canvas.getThemeFillColor() : new Color(0xA8A8A8));

		getToolPanel().setImageIcons(isDarkTheme);
		getToolPanel().updateComponentUI();

		getToolButtons().setImageIcons(isDarkTheme);
		getToolButtons().updateComponentUI();

		// The popup is not part of the frame's component tree while hidden, so it is refreshed
		// separately.
		SwingUtilities.updateComponentTreeUI(contextMenu);
		
		SwingUtilities.updateComponentTreeUI(this); /* This will update canvas as well. */

		// The library exists only once it has been opened.
		if (libraryBox != null) {
			libraryBox.redraw();
		}
		
		// pack sets the frame to its preferred size, which can differ from the size set in
		// initializeFrame.
		pack();
		
		this.isDarkTheme = isDarkTheme;
		
	}
	
	/**
	 * Returns an opaque colour darker than the input. Compared as signed ints, opaque colours fall
	 * below 0xFF808080 exactly when their packed RGB is under 0x808080, which is decided mainly by
	 * the red channel; those lose 26 per channel and the rest lose 44. Each channel is clamped at
	 * 0 and scaled to the 0-1 float range.
	 */
	private Color getThemeColor(Color color) {

		Color newColor;
		
		int rgb = color.getRGB();

		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
			
		if (rgb < -8355712) {  /* 0xFF808080 */
			
			// Dark example: the theme grey (51,51,51) becomes (25,25,25) in 0-255 terms, and
			// channels under 26 become 0.
			newColor = new Color((r >= 26) ? (r - 26)/255f : 0, (g >= 26) ? (g - 26)/255f : 0, (b >= 26) ? (b - 26)/255f : 0, 1f);
			
		} else {
			
			// Light example: white (255,255,255) becomes (211,211,211).
			newColor = new Color((r >= 44) ? (r - 44)/255f : 0, (g >= 44) ? (g - 44)/255f : 0, (b >= 44) ? (b - 44)/255f : 0, 1f);
			
		}

		return newColor;

    }

    /**
     * Writes the colour as "#RRGGBB" in upper-case hex, dropping alpha: (51,51,51) becomes
     * "#333333". This is the form fromRGBCode reads back.
     */
    public String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X",
            color.getRed(),
            color.getGreen(),
            color.getBlue()
        );
    }

	/**
	 * Reads hex digit pairs at positions 1-2, 3-4 and 5-6 and ignores the first character and
	 * anything after the seventh. A shorter string throws StringIndexOutOfBoundsException and a
	 * non-hex pair throws NumberFormatException. The result is always fully opaque.
	 */
	public Color fromRGBCode(String colorStr) {
		return new Color(
			Integer.valueOf( colorStr.substring( 1, 3 ), 16 ),
			Integer.valueOf( colorStr.substring( 3, 5 ), 16 ),
			Integer.valueOf( colorStr.substring( 5, 7 ), 16 ),
			255
		);
	}

	public boolean isDarkTheme() {
		return isDarkTheme;
	}

	public Color getThemeFillColor() {
		return themeFillColor;
	}

	public Color getThemeBackgroundColor() {
		return themeBackgroundColor;
	}

	public Color getThemeAccentColor() {
		return themeAccentColor;
	}

	public Color getCanvasBackgroundColor() {
		return canvasBackgroundColor;
	}

	public DrawingCanvas getCanvas() {
		return canvas;
	}
	
	public ToolPanel getToolPanel() {
		return toolPanel;
	}

	/**
	 * The only way other classes reach the progress bar, which starts hidden.
	 */
	public JProgressBar getProgress() {
		return jProgressBar;
	}

	public ShareUtils getShare() {
		return share;
	}

	public ToolButtons getToolButtons() {
		return toolButtons;
	}

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JMenu jEditMenu;
    private javax.swing.JMenu jFileMenu;
    private javax.swing.JMenu jHelpMenu;
    private javax.swing.ButtonGroup jInsertGroup;
    private javax.swing.JMenu jInsertMenu;
    private javax.swing.ButtonGroup jMapGroup;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JRadioButtonMenuItem jMenuBingAerial;
    private javax.swing.JRadioButtonMenuItem jMenuBingMaps;
    private javax.swing.JRadioButtonMenuItem jMenuCircle;
    private javax.swing.JMenuItem jMenuEnact;
    private javax.swing.JRadioButtonMenuItem jMenuHexagon;
    private javax.swing.JRadioButtonMenuItem jMenuHorizontal;
    private javax.swing.JRadioButtonMenuItem jMenuVertical;
    private javax.swing.JMenuItem jMenuKeyHelp;
    private javax.swing.JMenuItem jMenuLicenceHelp;
    private javax.swing.JRadioButtonMenuItem jMenuOpenStreetmap;
    private javax.swing.JRadioButtonMenuItem jMenuOsmLandscape;
    private javax.swing.JRadioButtonMenuItem jMenuOsmOutdoors;
    private javax.swing.JRadioButtonMenuItem jMenuOsmTransport;
    private javax.swing.JMenuItem jMenuPicture;
    private javax.swing.JRadioButtonMenuItem jMenuPolygon;
    private javax.swing.JRadioButtonMenuItem jMenuPentagram;
    private javax.swing.JMenuItem jMenuSVGItem;
    private javax.swing.JRadioButtonMenuItem jMenuSetDarkLaf;
    private javax.swing.JRadioButtonMenuItem jMenuSetLightLaf;
    private javax.swing.JRadioButtonMenuItem jMenuSquare;
    private javax.swing.JRadioButtonMenuItem jMenuTriangle;
    private javax.swing.JMenuItem jMenuSync;
    private javax.swing.JRadioButtonMenuItem jMenuText;
    private javax.swing.JMenuItem jMenuStreetMap;
    private javax.swing.JRadioButtonMenuItem jMenuSketch;
    private javax.swing.JRadioButtonMenuItem jMenuSlope;
    private javax.swing.JMenuItem jNewItem;
    private javax.swing.JMenuItem jOpenItem;
    private javax.swing.JMenuItem jPDFItem;
    private javax.swing.JMenuItem jPNGItem;
    private javax.swing.JMenuItem jPrintItem;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JMenuItem jSVGItem;
    private javax.swing.JMenuItem jSaveAsItem;
    private javax.swing.JMenuItem jSaveItem;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator10;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator8;
    private javax.swing.JSeparator jSeparator9;
    private javax.swing.JTextArea jStatusArea;
    private javax.swing.JPanel jStatusPanel;
    private javax.swing.JMenu jToolsMenu;
    private javax.swing.ButtonGroup jThemeGroup;
    private javax.swing.JMenuItem jCanvasBackground;
    private javax.swing.JMenuItem jCopyItem;
    private javax.swing.JMenuItem jCutItem;
    private javax.swing.JMenuItem jPasteItem;
    private javax.swing.JMenuItem jCutContextItem;
    private javax.swing.JMenuItem jCopyContextItem;
    private javax.swing.JMenuItem jPasteContextItem;
    private javax.swing.JMenuItem jSendToBackItem;
    private javax.swing.JMenuItem jBringToFrontItem;
    private javax.swing.JMenuItem jSendBackwardsItem;
    private javax.swing.JMenuItem jBringForwardsItem;
    private javax.swing.JMenuItem jSendToBackContextItem;
    private javax.swing.JMenuItem jBringToFrontContextItem;
    private javax.swing.JMenuItem jSendBackwardsContextItem;
    private javax.swing.JMenuItem jBringForwardsContextItem;
    private javax.swing.JMenuItem jGroupItem;
    private javax.swing.JMenuItem jUngroupItem;
    private javax.swing.JMenuItem jGroupContextItem;
    private javax.swing.JMenuItem jUngroupContextItem;
    private javax.swing.JMenuItem jEditTextItem;
    private javax.swing.JMenuItem jEditMapItem;
    private javax.swing.JCheckBoxMenuItem jMenuFormattedText;

    /**
     * A single popup owned by this frame and given to the canvas; propertyChange adds and removes
     * the edit entries at its top.
     */
    private javax.swing.JPopupMenu contextMenu;

    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
	private javax.swing.JSeparator jSeparator11;
    private javax.swing.JSeparator jSeparator12;
    private javax.swing.JSeparator jSeparator13;
    private javax.swing.JSeparator jSeparator14;
    private javax.swing.JSeparator jSeparator15;

	private javax.swing.JMenuItem jQuitItem;
    private javax.swing.JMenuItem jAboutItem;
    private JScrollPane jScrollCanvas;
    // End of variables declaration//GEN-END:variables

}
