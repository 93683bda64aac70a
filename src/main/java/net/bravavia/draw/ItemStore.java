package net.bravavia.draw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bravavia.draw.geom.DrawItem;

/**
 * The DrawItems of one drawing in paint order, the first at the back. Each item has an ItemId
 * that stays while its index changes. The synchroniser works on indices, the view on ids.
 */
public class ItemStore {
    private final List<ItemId> order = new ArrayList<>();
    private final Map<ItemId, DrawItem> items = new HashMap<>();

    /**
     * A copy of the order and items, so one pass over it sees one state.
     */
    public record Snapshot(List<ItemId> order, Map<ItemId, DrawItem> items) {
        public DrawItem get(ItemId id) {
            return id == null ? null : items.get(id);
        }
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(List.copyOf(order), new HashMap<>(items));
    }

    public synchronized int size() {
        return order.size();
    }

    public synchronized void clear() {
        order.clear();
        items.clear();
    }

    /** Appends the item and returns its new id. */
    public synchronized ItemId add(DrawItem item) {
        return insert(order.size(), item);
    }

    /** Inserts the item at index, or appends it when index is past the end. */
    public synchronized ItemId insert(int index, DrawItem item) {
        ItemId id = ItemId.create();
        order.add(Math.min(index, order.size()), id);
        items.put(id, item);
        return id;
    }

    /** Replaces the item at index, keeping its id, or appends it when index is past the end. */
    public synchronized void replace(int index, DrawItem item) {
        if (index >= order.size()) {
            add(item);
        } else {
            items.put(order.get(index), item);
        }
    }

    /** Returns the item at index, or null when there is none. */
    public synchronized DrawItem lookupId(int index) {
        return index >= 0 && index < order.size() ? items.get(order.get(index)) : null;
    }

    public synchronized ItemId idAt(int index) {
        return index >= 0 && index < order.size() ? order.get(index) : null;
    }

    public synchronized DrawItem get(ItemId id) {
        return items.get(id);
    }

    public synchronized int indexOf(ItemId id) {
        return order.indexOf(id);
    }

    /** Removes the item at index and returns it, or null when there is none. */
    public synchronized DrawItem removeAt(int index) {
        if (index < 0 || index >= order.size()) {
            return null;
        }
        return items.remove(order.remove(index));
    }

    /** The items in paint order. */
    public synchronized List<DrawItem> getItems() {
        return order.stream().map(items::get).toList();
    }

    /** Moves the item at index from to index to, keeping its id. */
    public synchronized void move(int from, int to) {
        order.add(to, order.remove(from));
    }
}
