/*
 * Selects items on the drawing canvas by click, multi-select toggle and rubber band, and moves,
 * resizes and rotates the selection by dragging. Each mouse event first checks whether a text item
 * is being edited and, if so, hands the event to a TextMouseHandler that shares the same listener.
 * A drag is carried by state set in downEvent (dragType, marquee, last pointer position), updated
 * in dragEvent, and cleared in upEvent, which commits the selection only when a drag changed it.
 * Double clicks open the item's behaviour through a BehaviourContext or switch rotation mode.
 */
package net.bravavia.draw.event;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.ItemId;
import net.bravavia.draw.enums.ContainsType;
import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.event.behaviours.BehaviourContext;
import net.bravavia.draw.event.behaviours.MapItemBehaviour;
import net.bravavia.draw.event.behaviours.TextItemBehaviour;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.FigureFactoryImpl;
import net.bravavia.draw.geom.Figure;
import net.bravavia.draw.geom.StreetMap;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.util.CanvasPoint;

/**
 * This class selects items on the drawing canvas by click, shift-click and
 * rubber band, and moves, resizes and rotates the selection by dragging.
 * While a text item is edited, the mouse goes to a {@link TextMouseHandler}.
 */
public class SelectionMouseHandler implements EventHandler {

    /**
     * Distance in canvas units within which an edge or centre of the selection snaps to one of
     * another item.
     */
    private static final double GUIDE_SNAP = 5d;
    /**
     * One rotation snap step, PI/12 or 15 degrees.
     */
    private static final double STEP = Math.PI / 12d;

    private final DrawingCanvas canvas;
    private final CanvasView view;
    private final BehaviourContext context;
    private final TextMouseHandler textHandler;
    private CanvasMouseListener listener;

    /**
     * What the press hit and so what a drag does: NONE does nothing, SHAPE moves, and a handle
     * value resizes that side or corner.
     */
    private ContainsType dragType = ContainsType.NONE;
    private boolean marquee;
    /**
     * Set once a drag has moved, resized or rotated something, so upEvent commits the selection
     * only after a real change.
     */
    private boolean changed;
    /**
     * Pointer position at the previous event; drags use it to get the step since then rather than
     * the distance from the press.
     */
    private double lastX;
    private double lastY;
    /**
     * Movement or angle gathered while snapping but not yet applied, carried from one drag event
     * to the next.
     */
    private double pendingX;
    private double pendingY;
    private double pendingTheta;
    /**
     * Bounds of a street map when its resize started, kept for the drag so upEvent can tell how
     * far its centre moved.
     */
    private Rectangle2D mapBounds;

    /**
     * Constructs a new selection mouse handler for the supplied drawing canvas.
     *
     * @param canvas The canvas to use.
     */
    public SelectionMouseHandler(DrawingCanvas canvas) {
        this.canvas = canvas;
        this.view = canvas.getView();
        this.context = new BehaviourContext(this, canvas);
        this.textHandler = new TextMouseHandler(canvas);
    }

    @Override
    public void setListener(CanvasMouseListener listener) {
        this.listener = listener;
        // The text handler reads the same pointer positions, so it must follow any change of
        // listener.
        textHandler.setListener(listener);
    }

    @Override
    public CanvasMouseListener getListener() {
        return this.listener;
    }

    private boolean isEditingText() {
        return view.isEditing() && view.getSelectedDrawItem() instanceof Text;
    }

    @Override
    public void downEvent() {
        // While text is edited every mouse event is routed to the text handler and the selection
        // logic is skipped.
        if (isEditingText()) {
            textHandler.downEvent();
            return;
        }
        canvas.requestFocusInWindow();
        double x = listener.getStartX();
        double y = listener.getStartY();
        lastX = x;
        lastY = y;
        // Reset the per-drag state so nothing left from an earlier drag leaks into this one.
        pendingX = 0;
        pendingY = 0;
        pendingTheta = 0;
        changed = false;
        marquee = false;
        dragType = ContainsType.NONE;

        // A press on a handle or on an already selected item keeps the selection: for dragging,
        // or for the context menu on a right click.
        for (DrawItem item : view.getSelectedDrawItems()) {
            ContainsType type = item.getContainsType(x, y);
            if (type != ContainsType.NONE) {
                if (listener.getRightClick()) {
                    return;
                }
                // With more than one item selected, even a press on a handle drags the whole
                // selection rather than resizing one item.
                dragType = view.getSelectedIds().size() > 1 ? ContainsType.SHAPE : type;
                // In multi-select mode a press on the body of a selected item toggles the item
                // under the pointer and starts no drag.
                if (canvas.isMultiSelectEnabled() && type == ContainsType.SHAPE) {
                    view.toggleSelectedId(view.findItemAt(x, y));
                    dragType = ContainsType.NONE;
                }
                canvas.repaint();
                return;
            }
        }

        // The press missed every selected item, so the item under the pointer, if any, becomes the
        // selection.
        ItemId id = view.findItemAt(x, y);
        if (id != null) {
            if (canvas.isMultiSelectEnabled()) {
                view.toggleSelectedId(id);
            } else {
                view.setSelectedId(id);
            }
            dragType = ContainsType.SHAPE;
            // With the dropper on, picking an item also copies its colours, stroke and
            // transparency to the tools.
            if (!canvas.getDropperDisabled()) {
                copyStyles(view.getSelectedDrawItem());
            }
        } else {
            if (!canvas.isMultiSelectEnabled()) {
                // A press on empty canvas clears the selection and leaves rotation mode, unless
                // multi-select keeps the existing selection.
                view.setSelected(-1);
                canvas.setRotationMode(false);
            }
            // A left press on empty space starts a rubber band; a right press does not.
            marquee = !listener.getRightClick();
        }
        canvas.repaint();
    }

    @Override
    public void dragEvent() {
        if (isEditingText()) {
            textHandler.dragEvent();
            return;
        }
        double x = listener.getTempX();
        double y = listener.getTempY();
        if (marquee) {
            // The box is rebuilt on each drag from the ordered minimum and maximum corners, so
            // dragging up or to the left still gives a positive width and height.
            Figure box = new FigureFactoryImpl().createFigure(DrawingType.SQUARE);
            box.setStart(Math.min(listener.getStartX(), x), Math.min(listener.getStartY(), y));
            box.setEnd(Math.max(listener.getStartX(), x), Math.max(listener.getStartY(), y));
            box.setPoints(DrawingType.RECTANGLE);
            box.setPath();
            box.setEndPoints();
            box.setStroke(new BasicStroke(1f));
            box.setColor(canvas.getThemeAccentColor());
            box.setFillColor(canvas.getThemeAccentColor());
            box.setTransparency(10);
            canvas.setMarquee(box);
            view.setMarquee(true);
        } else if (dragType != ContainsType.NONE && view.hasSelection()) {
            if (canvas.isRotationMode()) {
                rotateSelection(x, y);
            } else if (dragType == ContainsType.SHAPE) {
                // Moves by the step since the last drag event, since lastX and lastY are updated
                // at the end of every drag.
                moveSelection(x - lastX, y - lastY);
            } else {
                resizeItem(view.getSelectedDrawItem(), x, y);
            }
            changed = true;
        }
        lastX = x;
        lastY = y;
        canvas.repaint();
    }

    @Override
    public void upEvent() {
        if (isEditingText()) {
            textHandler.upEvent();
            return;
        }
        if (marquee) {
            view.setMarquee(false);
            if (canvas.getMarquee() != null) {
                // Selects the items inside the rubber band's bounds and then drops the band.
                view.selectInside(canvas.getMarquee().getBounds());
                canvas.setMarquee(null);
            }
            marquee = false;
        }
        if (changed) {
            // A map resized during this drag is told how far its centre shifted, as whole units,
            // before the change is committed.
            if (mapBounds != null && view.getSelectedDrawItem() instanceof StreetMap map) {
                Rectangle2D b = map.getBounds();
                canvas.getMapController().resizeMap(map, (int) (b.getCenterX() - mapBounds.getCenterX()),
                        (int) (b.getCenterY() - mapBounds.getCenterY()));
            }
            view.commitSelection();
        }
        mapBounds = null;
        changed = false;
        dragType = ContainsType.NONE;
        view.setGuides(false);
        canvas.resetGuides();
        canvas.repaint();
    }

    @Override
    public void clickEvent() {
        if (isEditingText()) {
            textHandler.clickEvent();
            return;
        }
        // Only double clicks act; a single click has already been handled by downEvent.
        if (!listener.doubleClicked()) {
            return;
        }
        DrawItem item = view.getSelectedDrawItem();
        if (item instanceof Text) {
            context.setBehaviour(new TextItemBehaviour());
            context.edit(item, view.getSelectedId());
        } else if (item instanceof StreetMap) {
            context.setBehaviour(new MapItemBehaviour());
            context.edit(item, view.getSelectedId());
        } else if (item != null) {
            // A double click on any other item switches rotation mode.
            canvas.setRotationMode(!canvas.isRotationMode());
        }
        canvas.repaint();
    }

    @Override
    public void moveEvent() {
        if (isEditingText()) {
            textHandler.moveEvent();
            return;
        }
        int cursor = Cursor.DEFAULT_CURSOR;
        // Later selected items overwrite the cursor, so where items overlap the last one under the
        // pointer decides; in rotation mode handles give no resize cursor.
        for (DrawItem item : view.getSelectedDrawItems()) {
            ContainsType type = item.getContainsType(listener.getTempX(), listener.getTempY());
            if (type == ContainsType.SHAPE) {
                cursor = canvas.isRotationMode() ? Cursor.HAND_CURSOR : Cursor.MOVE_CURSOR;
            } else if (type != ContainsType.NONE && !canvas.isRotationMode()) {
                cursor = switch (type) {
                    case TL -> Cursor.NW_RESIZE_CURSOR;
                    case BL -> Cursor.SW_RESIZE_CURSOR;
                    case BR -> Cursor.SE_RESIZE_CURSOR;
                    case TR -> Cursor.NE_RESIZE_CURSOR;
                    case TT -> Cursor.N_RESIZE_CURSOR;
                    case BB -> Cursor.S_RESIZE_CURSOR;
                    case LL -> Cursor.W_RESIZE_CURSOR;
                    default -> Cursor.E_RESIZE_CURSOR;
                };
            }
        }
        canvas.setCursor(new Cursor(cursor));
    }

    @Override
    public void enterEvent() {}

    @Override
    public void exitEvent() {}

    @Override
    public void wheelEvent() {}

    /**
     * Moves the selected items by the given distance: onto the grid when snap
     * is on, and onto the edges of other items when guides are enabled.
     */
    private void moveSelection(double dx, double dy) {
        // With snap on, small moves are gathered until either axis reaches 5 units; after a move,
        // the part that rounds to a whole multiple of 10 is taken off and the remainder carries
        // over, e.g. pendingX 7 becomes 7 - 10 = -3.
        if (listener.isSnapEnabled()) {
            pendingX += dx;
            pendingY += dy;
            if (Math.abs(pendingX) < 5 && Math.abs(pendingY) < 5) {
                return;
            }
            for (DrawItem item : view.getSelectedDrawItems()) {
                canvas.moveToWithIncrements(item, pendingX, pendingY);
            }
            pendingX -= Math.round(pendingX / 10d) * 10d;
            pendingY -= Math.round(pendingY / 10d) * 10d;
            return;
        }
        // Without snap the selection follows the pointer exactly and may then be pulled onto a
        // guide.
        for (DrawItem item : view.getSelectedDrawItems()) {
            item.moveTo(dx, dy);
        }
        if (canvas.isGuideEnabled()) {
            alignToGuides();
        }
    }

    /**
     * Shows a guide where an edge or centre of the selection lies within
     * {@link #GUIDE_SNAP} of one of another item, and moves the selection onto it.
     */
    private void alignToGuides() {
        canvas.resetGuides();
        // Only the outline of the primary selected item is compared, but the offset found is
        // applied to every selected item.
        Rectangle2D r = outline(view.getSelectedDrawItem());
        double[] xs = {r.getMinX(), r.getCenterX(), r.getMaxX()};
        double[] ys = {r.getMinY(), r.getCenterY(), r.getMaxY()};
        Double snapX = null;
        Double snapY = null;
        // Items in the selection are skipped so the selection does not snap to itself.
        for (DrawItem other : view.getItemStore().getItems()) {
            if (view.getSelectedDrawItems().contains(other)) {
                continue;
            }
            Rectangle2D o = outline(other);
            for (double ox : new double[] {o.getMinX(), o.getCenterX(), o.getMaxX()}) {
                for (double x : xs) {
                    // Only the first match on each axis counts; e.g. a selection left edge at 102
                    // and another item's right edge at 100 differ by 2, so snapX is -2 and the
                    // selection moves 2 to the left.
                    if (snapX == null && Math.abs(ox - x) < GUIDE_SNAP) {
                        snapX = ox - x;
                        canvas.addGuide(false, ox);
                    }
                }
            }
            for (double oy : new double[] {o.getMinY(), o.getCenterY(), o.getMaxY()}) {
                for (double y : ys) {
                    if (snapY == null && Math.abs(oy - y) < GUIDE_SNAP) {
                        snapY = oy - y;
                        canvas.addGuide(true, oy);
                    }
                }
            }
        }
        if (snapX != null || snapY != null) {
            for (DrawItem item : view.getSelectedDrawItems()) {
                item.moveTo(snapX == null ? 0 : snapX, snapY == null ? 0 : snapY);
            }
        }
        // The guide flag stays on only while a snap was found on either axis.
        view.setGuides(snapX != null || snapY != null);
    }

    private static Rectangle2D outline(DrawItem item) {
        // Bounding box of the item's bounds after its rotation, so rotated items are compared by
        // the space they actually cover.
        return item.getRotation().createTransformedShape(item.getBounds()).getBounds2D();
    }

    /**
     * Turns each selected item about its rotation centre by the angle the
     * pointer has swept since the last drag; in steps of PI/12 when snap is on.
     */
    private void rotateSelection(double x, double y) {
        for (DrawItem item : view.getSelectedDrawItems()) {
            CanvasPoint c = item.rotationCentre();
            // Angle swept about this item's own centre between the last and the current pointer
            // position.
            double theta = Math.atan2(y - c.y, x - c.x) - Math.atan2(lastY - c.y, lastX - c.x);
            // Wraps the difference into -PI to PI, so crossing the line where atan2 jumps gives a
            // small turn; e.g. a raw 350 degrees becomes -10 degrees.
            theta = Math.atan2(Math.sin(theta), Math.cos(theta));
            if (listener.isSnapEnabled()) {
                // Each item adds its share of the angle, so the total gathered stays near the
                // pointer's sweep whatever the number of selected items.
                pendingTheta += theta / view.getSelectedIds().size();
                if (Math.abs(pendingTheta) >= STEP / 2) {
                    canvas.rotateWithIncrements(item, pendingTheta);
                }
            } else {
                canvas.rotateTo(item, theta);
            }
        }
        // Once half a step (7.5 degrees) is gathered, the part that rounds to whole steps is
        // removed; e.g. 10 degrees rounds to one 15 degree step and leaves -5 degrees.
        if (Math.abs(pendingTheta) >= STEP / 2) {
            pendingTheta -= Math.round(pendingTheta / STEP) * STEP;
        }
    }

    /**
     * Resizes the item by the handle that was pressed, keeping the opposite
     * side in place. A map keeps its scale and gets a larger or smaller view.
     */
    private void resizeItem(DrawItem item, double x, double y) {
        Point2D p = new Point2D.Double(x, y);
        try {
            // Maps the pointer into the item's unrotated frame so handle sides match the item's
            // own edges.
            p = item.getRotation().inverseTransform(p, null);
        } catch (NoninvertibleTransformException e) {
            return;
        }
        Rectangle2D b = item.getBounds();
        boolean left = dragType == ContainsType.TL || dragType == ContainsType.BL || dragType == ContainsType.LL;
        boolean right = dragType == ContainsType.TR || dragType == ContainsType.BR || dragType == ContainsType.RR;
        boolean top = dragType == ContainsType.TL || dragType == ContainsType.TR || dragType == ContainsType.TT;
        boolean bottom = dragType == ContainsType.BL || dragType == ContainsType.BR || dragType == ContainsType.BB;
        // Each dragged side is clamped to stay at least 2 units from the opposite side; e.g.
        // bounds 0 to 100 with the left handle dragged to 99 give minX 98.
        double minX = left ? Math.min(p.getX(), b.getMaxX() - 2) : b.getMinX();
        double maxX = right ? Math.max(p.getX(), b.getMinX() + 2) : b.getMaxX();
        double minY = top ? Math.min(p.getY(), b.getMaxY() - 2) : b.getMinY();
        double maxY = bottom ? Math.max(p.getY(), b.getMinY() + 2) : b.getMaxY();

        if (item instanceof StreetMap map) {
            // Keeps the bounds from the first resize step only, so upEvent measures against where
            // the drag began.
            if (mapBounds == null) {
                mapBounds = b;
            }
            map.setStart(minX, minY);
            // The end of a map is set as a rounded width and height, not as a corner point.
            map.setEnd(Math.round(maxX - minX), Math.round(maxY - minY));
            return;
        }
        // The scale is the new size over the old; a side under 1 unit keeps scale 1 to avoid
        // dividing by almost zero.
        double sx = b.getWidth() < 1 ? 1 : (maxX - minX) / b.getWidth();
        double sy = b.getHeight() < 1 ? 1 : (maxY - minY) / b.getHeight();
        // Scales about the side or corner opposite the dragged handle so it stays in place; e.g. a
        // left handle scales about the right edge.
        CanvasPoint origin = new CanvasPoint(left ? b.getMaxX() : b.getMinX(), top ? b.getMaxY() : b.getMinY());
        item.scale(sx, sy, origin);
    }

    /**
     * The dropper copies the styles of the item into the tool panel and the canvas.
     */
    private void copyStyles(DrawItem item) {
        // Only styles the item has are copied; a missing colour, fill or stroke leaves the current
        // tool setting.
        if (item.getColor() != null) {
            canvas.getToolPanel().setColor(item.getColor());
        }
        if (item.getFillColor() != null) {
            canvas.getToolPanel().setFillColor(item.getFillColor());
        }
        if (item.getStroke() != null) {
            canvas.setStroke(item.getStroke());
        }
        canvas.setTransparency(item.getTransparency());
    }
}
