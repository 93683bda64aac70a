package net.bravavia.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.im.InputMethodRequests;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.enums.Media;
import net.bravavia.draw.enums.MouseHandlerType;
import net.bravavia.draw.event.CanvasMouseListener;
import net.bravavia.draw.event.EventHandler;
import net.bravavia.draw.event.FigureMouseHandler;
import net.bravavia.draw.event.MapMouseHandler;
import net.bravavia.draw.event.SelectionMouseHandler;
import net.bravavia.draw.event.SketchMouseHandler;
import net.bravavia.draw.event.TextMouseHandler;
import net.bravavia.draw.event.keyboard.KeyboardHandler;
import net.bravavia.draw.event.keyboard.MapKeyboardHandler;
import net.bravavia.draw.event.keyboard.MovementHandler;
import net.bravavia.draw.event.keyboard.TextKeyboardHandler;
import net.bravavia.draw.geom.ArrowType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Edge;
import net.bravavia.draw.geom.Figure;
import net.bravavia.draw.geom.FigureFactory;
import net.bravavia.draw.geom.FigureFactoryImpl;
import net.bravavia.draw.geom.FigureType;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.geom.Text.TextLayoutInfo;
import net.bravavia.draw.maps.MapService;
import net.bravavia.draw.maps.Mapping;
import net.bravavia.draw.swing.EditMenuBean;
import net.bravavia.draw.swing.ToolPanel;
import net.bravavia.draw.util.CanvasPoint;
import net.bravavia.draw.util.G2;

/**
 * DrawingCanvas extends JPanel and implements Printable; it is the panel on
 * which the drawing items of the {@link CanvasView} are painted and printed.
 * It holds the current drawing attributes (stroke, colours, font, arrow type,
 * transparency), the current mouse and keyboard handlers, the guide lines and
 * the popup menu, and provides grid snapping and incremental rotation of
 * {@link DrawItem}s.
 */
public class DrawingCanvas extends JPanel implements Printable {
	private MainFrame frame;
	/**
	 * `view` is the {@link CanvasView} holding the state of the current drawing.
	 */
	private final CanvasView view;
	/**
	 * `store` is the {@link ItemStore} holding the {@link DrawItem}s of the drawing.
	 */
	private final ItemStore store;
	/**
	 * `mouselistener` passes the canvas mouse events to the current event handler.
	 */
	private final CanvasMouseListener mouselistener;
	/**
	 * `mapController` handles the editing of {@link StreetMap} items.
	 */
	private final MapController mapController;
	/**
	 * `mapsource` is the current {@link MapService}; the default is {@link
	 * MapService#STREETMAP STREETMAP}.
	 */
	private MapService mapsource;
	/**
	 * `drawtype` sets the current {@link DrawingType}.
	 */
	private Optional<DrawingType> drawtype;
	/**
	 * `marquee` holds the selection rectangle for marquee selections.
	 */
	private DrawItem marquee;
	/**
	 * `guides` is a {@link Grouped} object which collects the guide lines.
	 */
	private Grouped guides;
	private FigureFactory figurefactory;

	private ArrowType arrowtype;
	/**
	 * Current mouse {@link EventHandler}. The initial handler is 'selection'.
	 */
	private EventHandler event;
	/**
	 * `keyhandler` is the canvas keyboard handler: a {@link TextKeyboardHandler},
	 * {@link MovementHandler} or {@link MapKeyboardHandler}.
	 */
	private KeyboardHandler keyhandler;
	/**
	 * `popup` is the popup menu of the canvas.
	 */
	private JPopupMenu popup;
	private MouseListener popuplistener;
	/**
	 * `editMenuBean` receives whether a text or map item is selected when the
	 * popup menu is shown.
	 */
	private EditMenuBean editMenuBean;
	/**
	 * `stroke` is the current stroke. The default stroke is a basic stroke
	 * line of width 3.0.
	 */
	private Stroke stroke;
	/**
	 * `plainstroke` is the current plain stroke.
	 */
	private Stroke plainstroke;
	/**
	 * `strokecolor` is the current stroke colour. The default stroke color is black.
	 */
	private Color strokecolor;
	/**
	 * `fillcolor` is the current fill colour.
	 */
	private Color fillcolor;
	/**
	 * `fontfamily` sets the default font in which {@link Text} is drawn. The
	 * default font is {@code Serif}.
	 */
	private String fontfamily;
	/**
	 * `fontstyle` sets the default style in which {@link Text} is drawn. The
	 * default style is {@link java.awt.Font#PLAIN}.
	 */
	private int fontstyle;
	/**
	 * `fontsize` sets the default size in which {@link Text} is drawn.
	 */
	private int fontsize;
	/**
	 * `transparency` sets the current transparency; the default is 100.
	 */
	private int transparency;
	/**
	 * `rotationMode` indicates whether rotation mode is active.
	 */
	private boolean rotationMode;
	/**
	 * `gridVisible` indicates whether the grid should be drawn to screen or not.
	 */
	private boolean gridVisible;
	private boolean multiSelectEnabled;
	/**
	 * `isOneToOne` indicates whether shapes are drawn with equal proportions.
	 */
	private boolean isOneToOne;
	/**
	 * `isDropperEnabled` indicates whether the dropper tool is active.
	 */
	private boolean isDropperEnabled;
	/**
	 * `isGuideEnabled` indicates whether guides are enabled.
	 */
	private boolean isGuideEnabled;
	/**
	 * `handlertype` indicates the type of the current handler. See {@link
	 * MouseHandlerType} for the list of {@link MouseHandlerType}s.
	 */
	private MouseHandlerType handlertype;
	/**
	 * `oldhandlertype` indicates the type of the preceding handler. See {@link
	 * MouseHandlerType} for the list of {@link MouseHandlerType}s.
	 */
	private MouseHandlerType oldhandlertype;
	/**
	 * `toolpanel` is the tool panel of the frame.
	 */
	private ToolPanel toolpanel;
	/**
	 * The `inputMethodRequestsHandler` answers the requests of input methods
	 * such as the location of the text caret.
	 */
	private InputMethodRequests inputMethodRequestsHandler;
	/**
	 * `pageWidth` is the page width in pixels.
	 */
	private final int pageWidth = 940;
	/**
	 * `pageHeight` is the page height in pixels.
	 */
	private final int pageHeight = 1330;
	/**
	 * `PIB_12` is PI/12, the rotation increment.
	 */
	final static double PIB_12 = (2 * Math.PI) / 24d;

	/**
	 * Creates a canvas with the default drawing attributes.
	 */
	public DrawingCanvas() {
		// The view is built first because the item store and the map controller are both taken
		// from it.
		view = new CanvasView(this);
		store = view.getItemStore();
		mapController = new MapController(this, view);
		mouselistener = new CanvasMouseListener();

		// These are the starting attributes; the frame stays null here, so init(), the theme
		// getters, paintComponent() and setStatus() need the MainFrame constructor.
		drawtype = Optional.of(DrawingType.HORIZONTAL);
		stroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		plainstroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		strokecolor = Color.black;
		fillcolor = new Color(51, 102, 255);
		fontstyle = Font.PLAIN;
		fontfamily = "Serif";
		fontsize = 14;
		transparency = 100;
		arrowtype = ArrowType.NONE;
		isOneToOne = false;
		gridVisible = false;
		mapsource = MapService.STREETMAP;
		guides = new net.bravavia.draw.geom.Grouped();
		figurefactory = new FigureFactoryImpl();
	}

	/**
	 * DrawingCanvas constructor
	 *
	 * @param frame    `frame`, the main frame for GUI
	 */
	public DrawingCanvas(MainFrame frame) {
		this();
		this.frame = frame;
	}

	/**
	 * Sets the initializing settings on the current DrawingCanvas instance.
	 */
	public void init() {
		setBackground(frame.getCanvasBackgroundColor());
		setOpaque(true);
		setFocusable(true);
		setLayout(null);
	}

	public void setTheme() {
		setBackground(frame.getThemeBackgroundColor());
		this.repaint();
	}

	public boolean isDarkMode() {
		return frame.isDarkTheme();
	}

	public Color getThemeFillColor() {
		return frame.getThemeFillColor();
	}

	public Color getThemeBackgroundColor() {
		return frame.getThemeBackgroundColor();
	}

	public Color getThemeAccentColor() {
		return frame.getThemeAccentColor();
	}

	public Color getCanvasBackgroundColor() {
		return frame.getCanvasBackgroundColor();
	}

	public MainFrame getFrame() {
		return frame;
	}

	/**
	 * Returns the CanvasView for the current drawing
	 *
	 * @return view
	 */
	public CanvasView getView() {
		return view;
	}

	/**
	 * Returns the MapController for the current drawing
	 *
	 * @return mapController
	 */
	public MapController getMapController() {
		return mapController;
	}

	// MouseEvent handler section

	/**
	 * Sets the selection handler as the initial mouse handler and the
	 * movement handler as the initial keyboard handler, adds the mouse
	 * listeners, and adds the popup listener if a popup menu is set.
	 */
	public void initializeHandlers() {
		// Both types start as SELECTION so that the first changeHandler() records SELECTION as the
		// preceding handler.
		handlertype = MouseHandlerType.SELECTION;
		oldhandlertype = MouseHandlerType.SELECTION;
		// setKeyboardHandler() calls remove() on the current handler, so it must not run before
		// this method has set one.
		keyhandler = new MovementHandler(this);

		addMouseListener(mouselistener);
		addMouseMotionListener(mouselistener);

		event = new SelectionMouseHandler(this);
		mouselistener.setEventHandler(event);

		// The popup listener is created only if setPopup() ran first; otherwise it stays null and
		// changeHandler() adds and removes nothing for it.
		if (popup != null) {
			popuplistener = new PopupListener();
			addMouseListener(popuplistener);
		}
	}

	/**
	 * The `changeHandler` method replaces the current mouse handler with one of
	 * the given type, updates the popup and mouse wheel listeners, and records
	 * the preceding handler type.
	 *
	 * @param handler `handler`, the handler that is replacing the previous
	 *                handler
	 */
	public void changeHandler(MouseHandlerType handler) {
		// The preceding type is always overwritten, even when the same type is set again, so
		// setDropperTool() can restore it.
		oldhandlertype = handlertype;
		handlertype = handler;

		// Both listeners are removed before every switch, so each case that adds one back
		// registers it once and no case leaves a duplicate.
		removeMouseListener(popuplistener);

		removeMouseWheelListener(mouselistener);

		switch (handler) {
			case SELECTION:
				event = new SelectionMouseHandler(this);
				setRotationMode(false);
				addMouseListener(popuplistener);
				getMapController().removeSlider();
				break;
			case DRAWITEM:
				event = new FigureMouseHandler(this);
				setRotationMode(false);
				getMapController().removeSlider();
				view.setSelected(-1);
				break;
			case SKETCH:
				event = new SketchMouseHandler(this);
				setRotationMode(false);
				getMapController().removeSlider();
				view.setSelected(-1);
				break;
			case TEXT:
				event = new TextMouseHandler(this);
				setRotationMode(false);
				addMouseListener(popuplistener);
				getMapController().removeSlider();
				view.setSelected(-1);
				break;
			case MAP:
				event = new MapMouseHandler(this);
				setRotationMode(false);
				// MAP keeps the selection and the map slider, since editMapItem() switches here
				// while a StreetMap is selected; only this case listens to the mouse wheel.
				addMouseWheelListener(mouselistener);
				break;
			default:
				event = new SelectionMouseHandler(this);
				setRotationMode(false);
				getMapController().removeSlider();
				view.setSelected(-1);
		}
		mouselistener.setEventHandler(event);
		this.repaint();
	}

	/**
	 * The `getHandlerType` method returns the current
	 * {@link MouseHandlerType}.
	 *
	 * @return `handlertype`
	 */
	public MouseHandlerType getHandlerType() {
		return handlertype;
	}

	/**
	 * The `setKeyboardHandler` method removes the current {@link KeyboardHandler}
	 * and replaces it with one of the requested {@link KeyboardHandlerType}.
	 */
	public void setKeyboardHandler(KeyboardHandlerType handler) {
		// The old handler is released before the new one is built, so only one keyboard handler is
		// active at a time.
		keyhandler.remove(this);
		keyhandler = switch (handler) {
			case TEXT -> new TextKeyboardHandler(this);
			case MOVE -> new MovementHandler(this);
			case MAP -> new MapKeyboardHandler(this);
		};
	}

	/**
	 * The {@code setDropperTool} switches the "dropper" tool on or off. When
	 * switched on, the selection handler is set; when switched off, the
	 * preceding handler is restored.
	 *
	 * @param selected `selected`, value `true` or `false`
	 */
	public void setDropperTool(boolean selected) {
		// The dropper always runs under SELECTION, so turning it off returns to the handler that
		// was active before it; if that was SELECTION too, selection is applied again.
		if (!selected) {
			if (oldhandlertype.equals(MouseHandlerType.SELECTION)) {		
				changeHandler(handlertype);
			} else {
				changeHandler(oldhandlertype);
			}
			isDropperEnabled = false;
		} else {
			changeHandler(MouseHandlerType.SELECTION);
			isDropperEnabled = true;
		}
	}

	/**
	 * The {@code getDropperDisabled()} returns whether the "dropper" tool is
	 * switched off.
	 */
	public boolean getDropperDisabled() {
		return !isDropperEnabled;
	}

	/**
	 * Paints the grid if visible, the page margin line, the guides, the
	 * drawing items, the anchors of the selected items, the item being drawn
	 * and the marquee.
	 *
	 * @param g    `g`
	 */
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2;
		super.paintComponent(g);
		g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// This sets only the colour used by clearRect() and paints nothing itself.
		g2.setBackground(Color.white);

		if (gridVisible) {
			G2.drawGridLayout(g2, this);
		}

		g2.setColor(frame.getThemeFillColor());
		// Dashed 1.5/1.5 margin line at x = 926, from y 0 to 1300; guides end at x 925 and y 1300,
		// so they stay inside it.
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 1f, new float[] {1.5f, 1.5f}, 0.0f));
		g2.drawLine(926, 0, 926, 1300);

		if (view.hasGuides()) {
			guides.draw(g2, this);
		}

		// Paint order sets the stacking: grid, margin, guides and items first, then anchors,
		// rotation pivot, the item being drawn and the marquee on top.
		drawCanvas(g2, Media.SCREEN);

		if (view.hasSelection()) {
			for (DrawItem drawing : view.getSelectedDrawItems()) {
				drawing.drawAnchors(g2, this);
			}
			if (rotationMode) {
				G2.drawRotationPivot(g2, this);
			}
		}
		if (view.isDrawing() && view.getNewItem().isPresent()) {
			view.getNewItem().get().sketch(g2, this);
		}
		if (view.isMarquee()) {
			getMarquee().draw(g2, this);
		}
	}

	/**
	 * Draws the current drawing content to the canvas or to a printer.
	 *
	 * @param g2   the graphics context
	 * @param media media destination
	 */
	public void drawCanvas(Graphics2D g2, Media media) {
		// Order and items come from one snapshot, so a single pass draws one consistent state.
		ItemStore.Snapshot snap = store.snapshot();
		ItemId selectedId = view.getSelectedId();
		// The selected id is kept only for a Text item, so only text gets the editing highlight
		// and the item under it is never null.
		if (!(snap.get(selectedId) instanceof Text)) {
			selectedId = null;
		}
		List<ItemId> order = snap.order();
		for (int i = 0; i < order.size(); i++) {
			ItemId id = order.get(i);
			DrawItem item = snap.get(id);
			if (id.equals(selectedId)) {
				if (media.equals(Media.SCREEN) && view.isEditing()) {
					// The highlight is drawn before the item so the text shows on top of it; it is
					// never printed.
					G2.highlightText(g2, this, item);
				}
			}
			// Ids whose item is null are skipped.
			if (item != null) {
				item.draw(g2, this);
			}
		}
	}

	/**
	 * Prints the drawing on a single page, scaled to 0.6 and offset by 20
	 * from the imageable area.
	 *
	 * @param g    `g`
	 * @param pf   `pf`, the page format
	 * @param pi   `pi`, the page index
	 * @return {@link Printable#PAGE_EXISTS} for the first page, otherwise
	 *         {@link Printable#NO_SUCH_PAGE}
	 */
	public int print(Graphics g, PageFormat pf, int pi)
			throws PrinterException {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint
				(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

		// The offset is applied before the scale, so an item at (100, 100) prints at the imageable
		// origin plus (80, 80).
		g2.translate((pf.getImageableX() + 20d), (pf.getImageableY() + 20d));
		g2.transform(AffineTransform.getScaleInstance(0.6, 0.6));

		// Only page index 0 exists; the drawing is never split across pages.
		if (pi >= 1) {
			return Printable.NO_SUCH_PAGE;
		}
		drawCanvas(g2, Media.PRINT);
		return Printable.PAGE_EXISTS;
	}

	/**
	 * `getTextLayout` gets the text layout of a {@link Text} item on this
	 * canvas.
	 *
	 * @param item `item` the {@link Text} item
	 * @return The `list` using `item.getLayout(DrawingCanvas)`
	 */
	public List<TextLayoutInfo> getTextLayout(DrawItem item) {
		// A non-Text item fails the cast with a ClassCastException.
		return ((Text) item).getLayout(this);
	}
	// GEOMETRIC METHODS

	/**
	 * Sets the canvas {@link JPopupMenu}.
	 *
	 * @param popup the popup menu
	 */
	public void setPopup(JPopupMenu popup) {
		this.popup = popup;
	}

	/**
	 * Moves the {@link DrawItem} up one grid step onto the grid.
	 *
	 * @param item `item`, the {@link DrawItem}
	 */
	public void snapUp(DrawItem item) {
		double y = item.getTop()[0].getY();
		// Rounds y to the nearest multiple of 10, then steps one grid line up; for y = 37 the
		// target is 30 and yinc is -7, for y = 34 the target is 20 and yinc is -14.
		double yinc = (((int) (y / 10d + 0.5) - 1d) * 10d) - y;
		item.moveTo(0, yinc);
	}

	/**
	 * Moves the {@link DrawItem} down one grid step onto the grid.
	 *
	 * @param item `item`, the {@link DrawItem}
	 */
	public void snapDown(DrawItem item) {
		double y = item.getTop()[0].getY();
		// Rounds to the nearest grid line, then one step down; for y = 37 the target is 50 and
		// yinc is 13.
		double yinc = (((int) (y / 10d + 0.5) + 1d) * 10d) - y;
		item.moveTo(0, yinc);
	}

	/**
	 * Moves the {@link DrawItem} left one grid step onto the grid.
	 *
	 * @param item `item`, the {@link DrawItem}
	 */
	public void snapLeft(DrawItem item) {
		double x = item.getTop()[0].getX();
		// Same rule on x as snapUp(); for x = 37 the target is 30 and xinc is -7.
		double xinc = (((int) (x / 10d + 0.5) - 1d) * 10d) - x;
		item.moveTo(xinc, 0);
	}

	/**
	 * Moves the {@link DrawItem} right one grid step onto the grid.
	 *
	 * @param item `item`, the {@link DrawItem}
	 */
	public void snapRight(DrawItem item) {
		double x = item.getTop()[0].getX();
		// Same rule on x as snapDown(); for x = 37 the target is 50 and xinc is 13.
		double xinc = (((int) (x / 10d + 0.5) + 1d) * 10d) - x;
		item.moveTo(xinc, 0);
	}

	/**
	 * Move a {@link DrawItem} with snap-to increments. The increments are
	 * rounded to multiples of 10 and the item's offset from the grid is
	 * subtracted from them.
	 *
	 * @param item `item` the {@link DrawItem}
	 * @param xinc `xinc` x-axis increment
	 * @param yinc `yinc` y-axis increment
	 */
	public void moveToWithIncrements(DrawItem item, double xinc, double yinc) {
		double x = item.getTop()[0].getX();
		// For x = 37 and xinc = 23: inc_xa is 20 and inc_xc is -3, so the item moves by 23 and
		// lands on x = 60, a grid line.
		double inc_xa = Math.round(xinc / 10d) * 10d; // round to 10s multiple
		double inc_xc = x - (Math.round(x / 10d) * 10d);
		double y = item.getTop()[0].getY();
		double inc_ya = Math.round(yinc / 10d) * 10d;
		double inc_yc = y - (Math.round(y / 10d) * 10d);
		item.moveTo(inc_xa - inc_xc, inc_ya - inc_yc);
	}

	/**
	 * Rotate the item left by one increment of PI/12.
	 *
	 * @param item item, the {@link DrawItem}
	 */
	public void rotateLeft(DrawItem item) {
		double angle = item.getAngle();
		// (int) (±0.5) truncates to 0, so theta is always one step of -PIB_12 (15 degrees); for
		// angle 0.3 the nearest step is 0.2618, zeta is 0 and the item turns back to 0.
		double theta = (((int) (Math.signum(angle) * 0.5d) - 1d) * (PIB_12));
		double zeta = theta + (Math.round(angle / PIB_12) * PIB_12);
		rotateTo(item, zeta - angle);
	}

	/**
	 * Rotate the item right by one increment of PI/12.
	 *
	 * @param item `item` the {@link DrawItem}
	 */
	public void rotateRight(DrawItem item) {
		double angle = item.getAngle();
		// As in rotateLeft(), theta is one step of +PIB_12, so the result lands on the next step
		// above the nearest multiple.
		double theta = (((int) (Math.signum(angle) * 0.5d) + 1d) * (PIB_12));
		double zeta = theta + (Math.round(angle / PIB_12) * PIB_12);
		rotateTo(item, zeta - angle);
	}

	/**
	 * Rotate the {@link DrawItem} using an incremental angle.
	 *
	 * @param item `item` the {@link DrawItem}
	 */
	public void rotateWithIncrements(DrawItem item, double theta) {
		double angle = item.getAngle();
		// The requested turn is rounded to whole steps and the item's own offset from a step is
		// removed, so the result lies on a multiple of PIB_12; for angle 0.3 and theta 0.5 the
		// turn is 0.4854 and the new angle is 0.7854.
		double inc_th = Math.round(theta / PIB_12) * PIB_12;
		double zeta = angle - (Math.round(angle / PIB_12) * PIB_12);
		rotateTo(item, inc_th - zeta);
	}

	/**
	 * Rotate the item by angle theta, keeping its angle within -PI..PI; lines
	 * are rotated by moving their end points.
	 *
	 * @param item `item`, the {@link DrawItem}
	 * @param theta `theta`, the angle of rotation
	 */
	public void rotateTo(DrawItem item, double theta) {
		// Lines are excluded here because their angle is not stored; StreetMap and any other type
		// fall through both branches and are not rotated.
		if ((item instanceof Figure && !((Figure) item).getType().equals(FigureType.LINE))
				|| (item instanceof Text)
				|| (item instanceof Grouped)
				|| (item instanceof Picture && !(item instanceof StreetMap))) {
			double angle = item.getAngle();
			double zeta = angle + theta;

			// One wrap keeps the angle in -PI..PI as long as the stored angle is in that range and
			// |theta| is at most PI; 3.0 + 0.5 becomes about -2.78.
			if (zeta > Math.PI) {
				item.setAngle(zeta - (2.0 * Math.PI));
			} else if (zeta < -Math.PI) {
				item.setAngle(zeta + (2.0 * Math.PI));
			} else {
				item.setAngle(zeta);
			}
		} else if (item instanceof Figure && ((Figure) item).getType().equals(FigureType.LINE)) {
			// Both ends turn around the same rotation centre, then points and path are rebuilt
			// from the new ends.
			CanvasPoint s = rotatePoint(((Figure) item), item.getStart(), theta);
			CanvasPoint e = rotatePoint(((Figure) item), item.getEnd(), theta);
			item.setStart(s.x, s.y);
			item.setEnd(e.x, e.y);
			((Figure) item).setPoints(DrawingType.LINE);
			((Figure) item).setPath();
		}
	}

	/**
	 * The `rotatePoint` method rotates a point by the given angle around the
	 * rotation centre of a {@link Figure}.
	 *
	 * @param figure `figure` the {@link Figure}
	 * @param p      `p` the point
	 * @param angle  `angle` the angle
	 */
	protected CanvasPoint rotatePoint(Figure figure, CanvasPoint p, double angle) {
		CanvasPoint centre = figure.rotationCentre();
		// The point is copied so the caller's point is left unchanged.
		CanvasPoint point = new CanvasPoint(p.x, p.y);

		point.translate(-centre.x, -centre.y);
		// A zero angle skips the rotation and returns the copy as it was.
		if (angle != 0d) {
			point.rotate(angle);
		}
		point.translate(centre.x, centre.y);
		return point;
	}

	// CANVAS AND DOCUMENT ATTRIBUTES

	/**
	 * Returns the scale which fits a drawing of the given size to the page of
	 * {@link #pageWidth} x {@link #pageHeight}; 1 if it already fits.
	 *
	 * @param width  `width` the width in pixels
	 * @param height `height` the height in pixels
	 * @return the scale
	 */
	public double fitScale(double width, double height) {
		Double scale;
		// Page limits are 940 by 1330; a drawing inside both is not scaled.
		if (width <= pageWidth && height <= pageHeight) {
			scale = 1d;
		} else if (width <= pageWidth && height > pageHeight) {
			// Taller only: height 2128 gives 1064 / 2128 = 0.5.
			scale = 1064d / height;
		} else if (width > pageWidth && height <= pageHeight) {
			// Wider only: width 1504 gives 752 / 1504 = 0.5.
			scale = 752d / width;
		} else if (width > pageWidth && height > pageHeight) {
			double ratio_w = pageWidth / width;
			double ratio_h = pageHeight / height;
			// The side that exceeds the page more decides the scale; width 1880 and height 2660
			// give equal ratios of 0.5, so 752 / 1880 = 0.4 is used.
			if (ratio_w <= ratio_h) {
				scale = 752d / width;
			} else {
				scale = 1064d / height;
			}
		} else {
			// Reached only when a comparison fails, such as a NaN size, and then returns 1.
			scale = 1d;
		}
		return scale;
	}

	// MAP METHODS

	/**
	 * The `setMapSource()` sets the {@link MapService} and, while mapping,
	 * sets the matching tile source and refreshes the {@link Mapping}.
	 *
	 * @param service `service`, the new map service
	 */
	public void setMapSource(MapService service) {
		// The service is always stored; the tile source is switched and refreshed only while a map
		// is being edited.
		mapsource = service;
		Mapping mapping = Mapping.getInstance();
		if (view.isMapping()) {
			mapping.setTileSource(mapping.getMapService(service));
			mapping.refresh();
		}
	}

	/**
	 * The `getMapSource` method returns the current value of the `mapsource`
	 * field.
	 *
	 * @return `mapsource`
	 */
	public MapService getMapSource() {
		return mapsource;
	}


	/**
	 * A method `exitMapping` ends the editing of a map item and returns to
	 * selection mode.
	 */
	public void exitMapping() {
		// The selected map item is updated while map editing is still active, before the button
		// mode, keyboard handler and mouse handler return to selection.
		view.updateSelectedItem();
		frame.getToolButtons().setButtonMode(0);
		view.setEditing(KeyboardHandlerType.MOVE);
		changeHandler(MouseHandlerType.SELECTION);
	}

	/**
	 * The `editMapItem` method starts the editing of the selected {@link
	 * StreetMap} through the {@link MapController}.
	 */
	protected void editMapItem() {
		// Nothing happens unless a StreetMap is selected; the MAP handler is set first so it keeps
		// that selection while the map is initialised.
		if (view.getSelectedDrawItem() instanceof StreetMap) {
			changeHandler(MouseHandlerType.MAP);
			view.setEditing(KeyboardHandlerType.MAP);
			mapController.initMap();
		}
	}

	// ITEMFACTORY METHODS

	/**
	 * Sets the current {@link DrawingType}
	 *
	 * @param type the {@link DrawingType}
	 */
	public void setDrawType(DrawingType type) {
		// A null type is stored as empty, and getDrawType() then returns empty as well.
		drawtype = Optional.ofNullable(type);
	}

	/**
	 * Returns the current {@link DrawingType}
	 *
	 * @return the current {@link DrawingType}, replaced by its equal-sided
	 *         form if `isOneToOne() == true`.
	 */
	public Optional<DrawingType> getDrawType() {
		if (!drawtype.isPresent())
			return Optional.empty();
		DrawingType type = drawtype.get();
		// One-to-one swaps only these five types for their equal-sided form; all other types are
		// returned unchanged.
		if (isOneToOne()) {
			switch (type) {
				case ELLIPSE:
					type = DrawingType.CIRCLE;
					break;
				case RECTANGLE:
					type = DrawingType.SQUARE;
					break;
				case ISOSCELES:
					type = DrawingType.TRIANGLE;
					break;
				case HEXAGON:
					type = DrawingType.ISOHEX;
					break;
				case PENTAGRAM:
					type = DrawingType.ISOGRAM;
					break;
				default:
					break;
			}
		}
		return Optional.of(type);
	}

	/**
	 * Sets the current stroke.
	 *
	 * @param stroke the stroke
	 */
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		// While the dropper tool is on, the new value is only stored and is not written to the
		// selected item; the other attribute setters and resetArrow() follow the same rule.
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current stroke.
	 *
	 * @return `stroke`
	 */
	public Stroke getStroke() {
		return stroke;
	}

	/**
	 * Sets the current plain stroke.
	 *
	 * @param stroke the stroke
	 */
	public void setPlainStroke(Stroke stroke) {
		this.plainstroke = stroke;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current plain stroke
	 *
	 * @return plainstroke
	 */
	public Stroke getPlainStroke() {
		return plainstroke;
	}

	/**
	 * Sets the current stroke {@link java.awt.Color}
	 *
	 * @param color the stroke color
	 */
	public void setStrokeColor(Color color) {
		this.strokecolor = color;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current stroke {@link java.awt.Color}
	 *
	 * @return `strokecolor`
	 */
	public Color getStrokeColor() {
		return strokecolor;
	}

	/**
	 * Sets the current fill {@link java.awt.Color}
	 *
	 * @param fillcolor the fill color
	 */
	public void setFillColor(Color fillcolor) {
		this.fillcolor = fillcolor;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current fill {@link java.awt.Color}.
	 *
	 * @return `fillcolor`
	 */
	public Color getFillColor() {
		return fillcolor;
	}

	/**
	 * Sets the current transparency.
	 *
	 * @param transparency the transparency value
	 */
	public void setTransparency(int transparency) {
		this.transparency = transparency;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current transparency value.
	 *
	 * @return `transparency`
	 */
	public int getTransparency() {
		return transparency;
	}

	/**
	 * `setOneToOne()` sets or unsets the flag for drawing shapes with equal
	 * proportions. The flag is read by `getDrawType()`.
	 *
	 * @param isSet `isSet` true or false
	 */
	public void setOneToOne(boolean isSet) {
		isOneToOne = isSet;
	}

	/**
	 * Returns whether shapes are drawn with equal proportions.
	 *
	 * @return `isOneToOne`
	 */
	public boolean isOneToOne() {
		return isOneToOne;
	}

	/**
	 * Sets the font family for {@link Text} element. The font family is passed
	 * as a string.
	 *
	 * @param fontfamily the font family
	 */
	public void setFontFamily(String fontfamily) {
		this.fontfamily = fontfamily;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the font family for {@link Text} element. The font family is passed
	 * as a string.
	 *
	 * @return `fontfamily`
	 */
	public String getFontFamily() {
		return fontfamily;
	}

	/**
	 * Sets the font style for {@link Text} and updates the selected item. The
	 * style is passed as an int
	 *
	 * @param fontstyle the font style
	 */
	public void updateFontStyle(int fontstyle) {
		this.fontstyle = fontstyle;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Sets the font style for {@link Text} without updating the selected
	 * item. The style is passed as an int.
	 *
	 * @param fontstyle the font style
	 */
	public void setFontStyle(int fontstyle) {
		// Unlike updateFontStyle(), this leaves the selected item unchanged.
		this.fontstyle = fontstyle;
	}

	/**
	 * Gets the font style for {@link Text}. The font style is passed as an int.
	 *
	 * @return the font style
	 */
	public int getFontStyle() {
		return fontstyle;
	}

	/**
	 * Sets the font size in {@link Text}. The size is passed as an int.
	 *
	 * @param fontsize `fontsize`, the font size
	 */
	public void setFontSize(int fontsize) {
		this.fontsize = fontsize;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the font size in {@link Text}.
	 *
	 * @return `fontsize`
	 */
	public int getFontSize() {
		return fontsize;
	}

	/**
	 * Sets the current {@link ArrowType}.
	 *
	 * @param arrowtype the arrowtype
	 */
	public void setArrow(ArrowType arrowtype) {
		this.arrowtype = arrowtype;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Gets the current {@link ArrowType}.
	 *
	 * @return `arrowtype`
	 */
	public ArrowType getArrow() {
		return arrowtype;
	}

	/**
	 * Resets the arrow type to {@link ArrowType#NONE}.
	 */
	public void resetArrow() {
		arrowtype = ArrowType.NONE;
		if (getDropperDisabled()) {
			view.updateSelectedItem();
		}
	}

	/**
	 * Sets or unsets the grid display. When set, `paintComponent()` calls {@link
	 * G2#drawGridLayout(Graphics2D, DrawingCanvas)}.
	 */
	public void setGrid(boolean gridVisible) {
		this.gridVisible = gridVisible;
	}

	/**
	 * Test for grid visibility.
	 */
	public boolean isGridVisible() {
		return gridVisible;
	}

	/**
	 * Sets snapping to the grid in the mouse event handling.
	 */
	public void setSnapTo(boolean gridVisible) {
		// Only the snapping of the mouse listener changes; the grid display is set by setGrid().
		mouselistener.setSnapEnabled(gridVisible);
	}

	/**
	 * The `setGuideEnabled()` sets whether guides are enabled.
	 */
	public void setGuideEnabled(boolean isGuideEnabled) {
		this.isGuideEnabled = isGuideEnabled;
	}

	/**
	 * Returns whether guides are enabled.
	 */
	public boolean isGuideEnabled() {
		return isGuideEnabled;
	}

	/**
	 * Sets the marquee selection rectangle.
	 */
	public void setMarquee(DrawItem marquee) {
		this.marquee = marquee;
	}

	/**
	 * Get marquee drawing.
	 */
	public DrawItem getMarquee() {
		return marquee;
	}

	/**
	 * Shows the given text in the status bar of the frame.
	 *
	 * @param s `s`, the status text
	 */
	public void setStatus(String s) {
		frame.setStatus(s);
	}

	/**
	 * Creates guide lines for use with guide snap-to.
	 *
	 * @param xy [`xy == true`] Generates a horizontal guide, or [`xy == false`]
	 *     Generates a vertical guide.
	 * @param p the position of the guide
	 */
	public void addGuide(boolean xy, Double p) {
		// A horizontal guide runs at y = p from x 0 to 925; a vertical one runs at x = p from y 0
		// to 1300.
		if (xy) {
			Edge guide = (Edge) figurefactory.createFigure(DrawingType.LINE);
			guide.setStart(0d, p);
			guide.setEnd(925d, p);
			guide.setPoints(DrawingType.LINE);
			guide.setEndPoints();
			guide.setPath();
			guide.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			guide.setColor(new Color(204, 102, 255));
			guide.setFillColor(new Color(48, 96, 255));
			// Guides are drawn by paintComponent() only while the view reports guides, and are
			// never printed since drawCanvas() does not draw them.
			guide.setTransparency(25);
			guides.addDrawItem(guide);
		} else {
			Edge guide = (Edge) figurefactory.createFigure(DrawingType.LINE);
			guide.setStart(p, 0d);
			guide.setEnd(p, 1300d);
			guide.setPoints(DrawingType.LINE);
			guide.setEndPoints();
			guide.setPath();
			guide.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			guide.setColor(new Color(204, 102, 255));
			guide.setFillColor(new Color(48, 96, 255));
			guide.setTransparency(25);
			guides.addDrawItem(guide);
		}
	}

	public void resetGuides() {
		// A new empty group replaces the old one.
		guides = new Grouped();
	}

	/**
	 * The `setRotationMode` method sets whether rotation mode is active; in
	 * rotation mode the rotation pivot is drawn for the selection.
	 *
	 * @param rotationMode `rotationMode`
	 */
	public void setRotationMode(boolean rotationMode) {
		this.rotationMode = rotationMode;
	}

	public boolean isRotationMode() {
		return rotationMode;
	}

	/**
	 * The `setMultiSelectEnabled` method indicates whether multiple selections
	 * are to be enabled (or disabled).
	 *
	 * @param multiSelectEnabled `multiSelectEnabled`
	 */
	public void setMultiSelectEnabled(boolean multiSelectEnabled) {
		this.multiSelectEnabled = multiSelectEnabled;
	}

	/**
	 * The `isMultiSelectEnabled` method returns whether multiple selections
	 * are enabled.
	 */
	public boolean isMultiSelectEnabled() {
		return multiSelectEnabled;
	}

	/**
	 * The `setToolPanel` method sets the {@link ToolPanel}.
	 */
	public void setToolPanel(ToolPanel toolpanel) {
		this.toolpanel = toolpanel;
	}

	/**
	 * The `getToolPanel` method gets the {@link ToolPanel}.
	 */
	public ToolPanel getToolPanel() {
		return toolpanel;
	}

	/**
	 * The `setEditMenuBean` method sets the edit menu bean of the popup menu.
	 */
	protected void setEditMenuBean(EditMenuBean editMenuBean) {
		this.editMenuBean = editMenuBean;
	}

	protected void editTextItem() {
		if (view.getSelectedDrawItem() instanceof Text text) {
				TextController textController = view.getTextController();
				// For rich text the default style goes back to plain without touching the item,
				// and the formatting buttons are reset before editing starts.
				if (textController.isRichText()) {
					this.setFontStyle(Font.PLAIN);
						this.getToolPanel().resetFormattingButtons();
						}
				textController.editItem(text);
				// Editing mode is set after the item is handed to the text controller, and the
				// selection is committed last.
				view.setEditing(KeyboardHandlerType.TEXT);
				view.commitSelection();
		 }
	}

	/**
	 * PopupListener shows the popup menu of `DrawingCanvas` on a popup
	 * trigger, after telling the edit menu bean whether a text item (not
	 * being edited) or a map item (not being mapped) is selected.
	 */
	class PopupListener extends MouseAdapter {
		/**
		 * Both press and release are checked because the popup trigger comes on press on some
		 * platforms and on release on others.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// The text entry is offered only when a Text item is selected and not being
				// edited; the map entry is offered the same way for a StreetMap not being mapped.
				// editMenuBean must be set before the first popup trigger.
				if (view.isEditing()
						|| !(view.getSelectedDrawItem() instanceof Text)) {
					editMenuBean.setTextItemSelected(false);
				} else {
					editMenuBean.setTextItemSelected(true);
				}
				if (view.isMapping()
						|| !(view.getSelectedDrawItem() instanceof StreetMap)) {
					editMenuBean.setMapItemSelected(false);
				} else {
					editMenuBean.setMapItemSelected(true);
				}
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	// ==========================================
	// INNER CLASSES

	/**
	 * Returns the {@link InputMethodRequestsHandler} for DrawingCanvas's input
	 * method requests, creating it on first use.
	 */
	@Override
	public InputMethodRequests getInputMethodRequests() {
		// One handler is created on first request and reused afterwards.
		if (inputMethodRequestsHandler == null) {
			inputMethodRequestsHandler = new InputMethodRequestsHandler();
		}
		return inputMethodRequestsHandler;
	}

	class InputMethodRequestsHandler implements InputMethodRequests {

		@Override
		public Rectangle getTextLocation(TextHitInfo offset) {
			// An empty rectangle at the origin is returned when no Text item is being edited.
			Rectangle r = new Rectangle();
			if (view.isEditing() && (view.getSelectedDrawItem() instanceof Text item)) {
					Point p = getLocationOnScreen();
					int caretStart = view.getTextController().getEditor().getCaretStart();

					double caretX = item.getStart().getX();
					List<TextLayoutInfo> layouts = item.getLayout(DrawingCanvas.this);
					for (int i = 0; i < layouts.size(); i++) {
							TextLayoutInfo info = layouts.get(i);
							boolean isLast = (i == layouts.size() - 1);
							// Each paragraph but the last covers a half-open range up to the next
							// paragraph's start; the last one includes its end, so a caret after
							// the final character still matches.
							int rightBound = isLast ? info.paragraphEnd : layouts.get(i + 1).paragraphStart;
							boolean inRange = isLast ? caretStart >= info.paragraphStart && caretStart <= rightBound : caretStart >= info.paragraphStart && caretStart < rightBound;

							if (inRange) {
									// The offset is capped at the layout's character count so
									// getCaretShapes() gets a valid index; if no paragraph
									// matches, the caret x stays at the item's start.
									int caretOffset = Math.min(caretStart - info.paragraphStart, info.layout.getCharacterCount());
									caretX = item.getStart().getX() + info.layout.getCaretShapes(caretOffset)[0].getBounds2D().getX();
									break;
							}
					}

				// p starts at the canvas's screen position, so the returned rectangle is in screen
				// coordinates, one pixel wide and as tall as the item size.
				p.translate((int) (caretX), (int) (item.getStart().getY() + item.getEnd().getY()));
				r.setLocation(p);
				r.setSize(1, item.getSize());
			}
			return r;
		}

		/**
		 * These methods report no location offset and no committed or selected text.
		 */
		@Override public TextHitInfo getLocationOffset(int x, int y) { return null; }
		@Override public int getInsertPositionOffset() { return 0; }
		@Override public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) { return new AttributedString("").getIterator(); }
		@Override public int getCommittedTextLength() { return 0; }
		@Override public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) { return new AttributedString("").getIterator(); }
		@Override public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) { return new AttributedString("").getIterator(); }
	}
}
