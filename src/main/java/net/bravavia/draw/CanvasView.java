package net.bravavia.draw;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Text;
import net.bravavia.draw.network.Endpoint;
import net.bravavia.draw.network.ModelSyncImpl;
import net.bravavia.draw.network.NullSyncImpl;
import net.bravavia.draw.network.Synchroniser;

/**
 * The model and view state of one drawing: its items, image list, selection and editing state,
 * and the Document and Synchroniser that keep it in step. Every change to the items goes
 * through the Synchroniser by index.
 */
public class CanvasView implements PropertyChangeListener {
    private final DrawingCanvas canvas;
    private final ItemStore store = new ItemStore();
    private final List<ImageItem> imageItems = Collections.synchronizedList(new ArrayList<>());
    private final List<ItemId> selection = new ArrayList<>();
    /** Runs the synchroniser's updates in turn, off the event thread. */
    private final ExecutorService updates = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "sync");
        thread.setDaemon(true);
        return thread;
    });
    private TextController textController;
    private Endpoint document;
    private Synchroniser synchroniser;
    private boolean enableSync;
    private Optional<DrawItem> newItem = Optional.empty();
    private boolean drawing;
    private boolean marquee;
    private boolean guides;
    private boolean editing;
    private boolean mapping;

    public CanvasView(DrawingCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts with no selection and a text controller.
     */
    public void initializeView() {
        selection.clear();
        textController = new TextController(canvas);
    }

    public ItemStore getItemStore() {
        return store;
    }

    public List<ImageItem> getImageItems() {
        return imageItems;
    }

    /**
     * Adds the image to the image list and returns its index.
     */
    public int setImageItem(ImageItem item) {
        synchronized (imageItems) {
            imageItems.add(item);
            return imageItems.size() - 1;
        }
    }

    public void replaceImage(int index, BufferedImage image) {
        imageItems.get(index).setImage(image);
    }

    public TextController getTextController() {
        return textController;
    }

    public void enableRichText(boolean enable) {
        textController.setRichText(enable);
    }

    // DOCUMENT AND SYNC

    public Endpoint getDocument() {
        return document;
    }

    public void setDocument(Endpoint document) {
        this.document = document;
    }

    public boolean getEnableSync() {
        return enableSync;
    }

    /**
     * Sets whether the drawing is kept in sync with the Document, and makes the synchroniser
     * for it: ModelSyncImpl when on, NullSyncImpl when off.
     */
    public void setEnableSync(boolean enableSync) {
        this.enableSync = enableSync;
        synchroniser = enableSync ? new ModelSyncImpl(this) : new NullSyncImpl(this);
    }

    /**
     * Links the synchroniser to the Document. With sync on, the items of the drawing are handed
     * to the Document.
     */
    public void initDocument() {
        synchroniser.register();
        if (enableSync) {
            for (int index = 0; index < store.size(); index++) {
                synchroniser.add(index);
            }
        } else {
            synchroniser.init();
        }
    }

    public void unlinkDocument() {
        synchroniser.disconnect();
    }

    /**
     * Sends the pending changes, then reloads the drawing from the Document. Off the event thread.
     */
    public void synchronise() {
        if (enableSync) {
            updates.submit(() -> {
                synchroniser.update(false);
                SwingUtilities.invokeLater(store::clear);
                synchroniser.synchronise();
            });
        }
    }

    /**
     * Empties the drawing, and with sync on the Document too.
     */
    public void clearDocument() {
        synchroniser.deleteAll();
        synchroniser.clear();
        canvas.repaint();
    }

    /**
     * The Document's "changed" signal: the synchroniser exchanges its changes off the event
     * thread, as its update waits for the event thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Boolean sync = (Boolean) evt.getNewValue();
        updates.submit(() -> synchroniser.update(sync));
    }

    // CHANGES FROM THE SYNCHRONISER

    public void addItem(int index, DrawItem item) {
        store.insert(index, item);
    }

    public void replaceItem(int index, DrawItem item) {
        store.replace(index, item);
    }

    /**
     * Drops the entries that hold no item, such as those of requests whose item could not be read.
     */
    public void removeItems() {
        for (int index = store.size() - 1; index >= 0; index--) {
            if (store.lookupId(index) == null) {
                store.removeAt(index);
            }
        }
    }

    public void callRepaint() {
        canvas.repaint();
    }

    // ADDING ITEMS

    /**
     * Adds a new item drawn on the canvas, with the canvas attributes, and returns its id.
     */
    public ItemId addItemToCanvas(DrawItem item) {
        item.setAttributes(canvas);
        return appendItemToCanvas(item);
    }

    /**
     * Adds an item that keeps its own attributes, as one pasted, and returns its id.
     */
    public ItemId appendItemToCanvas(DrawItem item) {
        ItemId id = store.add(item);
        synchroniser.addTo(store.size() - 1);
        canvas.repaint();
        return id;
    }

    /**
     * Adds an item made from an imported image, keeping the selection.
     */
    public void copyItemToCanvas(DrawItem item) {
        store.add(item);
        synchroniser.copyTo(store.size() - 1);
        canvas.repaint();
    }

    public Optional<DrawItem> getNewItem() {
        return newItem;
    }

    public void setNewItem(DrawItem item) {
        newItem = Optional.ofNullable(item);
    }

    public boolean isDrawing() {
        return drawing;
    }

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    public boolean isMarquee() {
        return marquee;
    }

    public void setMarquee(boolean marquee) {
        this.marquee = marquee;
    }

    public boolean hasGuides() {
        return guides;
    }

    public void setGuides(boolean guides) {
        this.guides = guides;
    }

    // SELECTION

    /**
     * Selects the item at index alone; -1 clears the selection.
     */
    public void setSelected(int index) {
        selection.clear();
        ItemId id = store.idAt(index);
        if (id != null) {
            selection.add(id);
        }
    }

    public void setSelectedId(ItemId id) {
        selection.clear();
        if (id != null) {
            selection.add(id);
        }
    }

    /**
     * Makes id the item being worked on, as when editing starts on it.
     */
    public void resetSelectedId(ItemId id) {
        setSelectedId(id);
    }

    /**
     * Adds the item to the selection, or takes it out if it is there.
     */
    public void toggleSelectedId(ItemId id) {
        if (!selection.remove(id)) {
            selection.add(id);
        }
    }

    /**
     * Selects every item that lies wholly inside the rectangle.
     */
    public void selectInside(Rectangle2D r) {
        ItemStore.Snapshot snap = store.snapshot();
        for (ItemId id : snap.order()) {
            DrawItem item = snap.get(id);
            if (item != null && item.isInside(r) && !selection.contains(id)) {
                selection.add(id);
            }
        }
    }

    /**
     * The id of the topmost item at the point, or null.
     */
    public ItemId findItemAt(double x, double y) {
        ItemStore.Snapshot snap = store.snapshot();
        for (ItemId id : snap.order().reversed()) {
            DrawItem item = snap.get(id);
            if (item != null && item.contains(x, y)) {
                return id;
            }
        }
        return null;
    }

    public boolean hasSelection() {
        return !getSelectedDrawItems().isEmpty();
    }

    public ItemId getSelectedId() {
        return selection.isEmpty() ? null : selection.getFirst();
    }

    public List<ItemId> getSelectedIds() {
        return List.copyOf(selection);
    }

    public DrawItem getSelectedDrawItem() {
        ItemId id = getSelectedId();
        return id == null ? null : store.get(id);
    }

    public List<DrawItem> getSelectedDrawItems() {
        return selection.stream().map(store::get).filter(item -> item != null).toList();
    }

    /** The indices of the selected items, in paint order. */
    private List<Integer> selectedIndices() {
        return selection.stream().map(store::indexOf).filter(i -> i >= 0).sorted().toList();
    }

    /**
     * Hands the changes made to the selected items to the synchroniser and repaints.
     */
    public void commitSelection() {
        for (int index : selectedIndices()) {
            synchroniser.updateTo(index);
        }
        canvas.repaint();
    }

    /**
     * Gives the selected items the current attributes of the canvas. A text being edited, or a
     * map, keeps its own.
     */
    public void updateSelectedItem() {
        for (DrawItem item : getSelectedDrawItems()) {
            if (!editing && !mapping) {
                item.setAttributes(canvas);
            }
        }
        commitSelection();
    }

    public void deleteSelectedItem() {
        for (int index : selectedIndices().reversed()) {
            synchroniser.deleteFrom(index);
            store.removeAt(index);
        }
        selection.clear();
        canvas.repaint();
    }

    /**
     * Turns the selected items between horizontal and vertical.
     */
    public void toggleVertical() {
        for (DrawItem item : getSelectedDrawItems()) {
            item.setVertical(!item.isVertical());
        }
        commitSelection();
    }

    /**
     * Inserts the date and time at the caret of the text being edited.
     */
    public void insertDateAndTime(Text item) {
        textController.getEditor().insertText(
                LocalDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
    }

    // EDITING STATE

    /**
     * Sets the keyboard handler: TEXT while a text is edited, MAP while a map is, else MOVE.
     */
    public void setEditing(KeyboardHandlerType type) {
        editing = type == KeyboardHandlerType.TEXT;
        mapping = type == KeyboardHandlerType.MAP;
        canvas.setKeyboardHandler(type);
        canvas.repaint();
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isMapping() {
        return mapping;
    }

    // ORDER AND GROUPS

    public void sendToBack() {
        reorder(0, false);
    }

    public void bringToFront() {
        reorder(store.size() - 1, false);
    }

    public void sendBackwards() {
        reorder(-1, true);
    }

    public void bringForwards() {
        reorder(1, true);
    }

    /**
     * Moves the selected items to the position, or by it when relative, keeping their order.
     */
    private void reorder(int position, boolean relative) {
        List<DrawItem> before = store.getItems();
        List<Integer> indices = selectedIndices();
        if (indices.isEmpty()) {
            return;
        }
        List<Integer> walk = position > 0 ? indices.reversed() : indices;
        int placed = 0;
        for (int index : walk) {
            // An item stops beside the selected items already placed at that end.
            int target = relative ? index + position : position;
            target = position > 0 ? Math.min(target, store.size() - 1 - placed++) : Math.max(target, placed++);
            store.move(index, target);
        }
        publish(before);
    }

    /**
     * Puts the selected items into one group, placed where the topmost of them was.
     */
    public void groupSelection() {
        List<Integer> indices = selectedIndices();
        if (indices.size() < 2) {
            return;
        }
        List<DrawItem> before = store.getItems();
        Grouped group = new Grouped();
        for (int index : indices) {
            group.addDrawItem(store.lookupId(index));
        }
        for (int index : indices.reversed()) {
            store.removeAt(index);
        }
        ItemId id = store.insert(indices.getLast() - indices.size() + 1, group);
        publish(before);
        setSelectedId(id);
    }

    /**
     * Puts the items of the selected groups back in their place, selected.
     */
    public void ungroupSelection() {
        List<DrawItem> before = store.getItems();
        List<ItemId> released = new ArrayList<>();
        for (int index : selectedIndices().reversed()) {
            if (store.lookupId(index) instanceof Grouped group) {
                store.removeAt(index);
                List<DrawItem> items = group.release();
                for (int i = 0; i < items.size(); i++) {
                    released.add(store.insert(index + i, items.get(i)));
                }
            }
        }
        if (!released.isEmpty()) {
            publish(before);
            selection.clear();
            selection.addAll(released);
        }
    }

    /**
     * Hands a change of order to the synchroniser: each index whose item changed is updated,
     * new indices are copied and lost ones deleted from the end, so no index shifts on the way.
     */
    private void publish(List<DrawItem> before) {
        List<DrawItem> after = store.getItems();
        for (int index = 0; index < after.size(); index++) {
            if (index >= before.size()) {
                synchroniser.copyTo(index);
            } else if (before.get(index) != after.get(index)) {
                synchroniser.updateTo(index);
            }
        }
        for (int index = before.size() - 1; index >= after.size(); index--) {
            synchroniser.delete(index);
        }
        canvas.repaint();
    }
}
