/*
 * Synchroniser for working without a store. register, disconnect, synchronise, update and updateTo
 * do nothing, and the other methods only touch local selection, the new-item slot, the store or
 * image counts. Reference counting matches ModelSyncImpl: addTo raises counts, deleteFrom lowers
 * them and records indices below one, and expungePictures clears those images' data.
 */
package net.bravavia.draw.network;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.ImageItem;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;

/**
 * NullSync class allows ViewSync calls from DrawPerspective to synchronise all client instances of the model\n
 */
public final class NullSyncImpl extends Synchroniser
{
    /**
     * Image indices whose count fell below one in checkPictures, cleared by expungePictures.
     */
    private final List<Integer> deletions = new ArrayList<>();
    private static final Logger logger = Logger.getLogger(NullSyncImpl.class.getName());
    
    public NullSyncImpl(CanvasView view) {
        super(view);
    }
    
    /**
     * Register stub with Endpoint
     */
    @Override
    public void register() {
        // stub
    }
    
    /**
     * Deregister stub from Endpoint
     */
    @Override
    public void disconnect() {
        // stub
    }
    
    /**
     * Initial load of model from endpoint
     */
    @Override
    public void init() {
        // Selection and editing mode are reset on the event thread; synchronise then returns at
        // once.
        onEventThread(() -> {
            view.setSelected(-1);
            view.setEditing(KeyboardHandlerType.MOVE);
        });
        synchronise();
    }
    
    /**
     * Load the model from endpoint
     */
    @Override
    public void synchronise() {
        // stub
    }

    /**
     * Propagate changes to/from client and endpoint as per sync arg
     * @param sync local:shutdown, remote:sync
     */
    @Override
    public void update(Boolean sync) {
        //stub
    }
        
    /**
     * On Canvas creation or clear command, delete all canvas items
     */
    @Override
    public void clear() {
        // Expunges first, while the image list still holds the queued indices, because reset
        // empties that list.
        onEventThread(() -> {
            expungePictures();
            reset();
        });
    }
    
    /**
     * Reset state to initial conditions with no selection
     */
    private void reset() {
        view.setSelected(-1);
        view.setEditing(KeyboardHandlerType.MOVE);
        // Unlike ModelSyncImpl.reset, this also empties the store and image list, which is how
        // clear empties the canvas.
        store.clear();
        view.getImageItems().clear();
    }
    
    /**
     * When changing local client, register the item's pictures\n
     * @param index
     */
    @Override
    public void addTo(int index) {
        // Becomes false when addPicture throws; selection and the new item are then left as they
        // are.
        boolean okToAdd = true;

        DrawItem item = store.lookupId(index);
        if (item == null)
            return;

        try {
            addPicture(item);
        } catch (NullPointerException e) {
            logger.warning("Image has been deleted.");
            // The item is removed from the store when its picture entry is null.
            store.removeAt(index);
            okToAdd = false;
        }

        // Runs whether or not the add succeeded.
        expungePictures();

        if (okToAdd) {
            view.setSelected(-1);
            view.setNewItem(null);
        }
       
    }
    
    /**
     * One occasion when changing global sync
     * @param index
     */
    @Override
    public void add(int index) {
        // stub
        view.setSelected(-1);
        // Reference counts are left alone; only selection and the new item are reset.
        view.setNewItem(null);

    }
    
    /**
     * One occasion when changing global sync
     * @param index
     */
    @Override
    public void copyTo(int index) {
        // stub
        view.setNewItem(null);
    }
    
    /**
     * Copy changed DrawItem to remote store when changing global sync\n
     * @param index
     */
    @Override
    public void updateTo(int index) {
        // stub
    }
    
    /**
     * Delete a local DrawItem when changing global sync
     * @param index
     */
    @Override
    public void deleteFrom(int index) {
        // A missing item means no counts change; nothing is removed from the store here.
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;

        // Counts fall now, but image data is cleared only by a later expungePictures.
        checkPictures(item);
        view.setSelected(-1);
    }
    
    /**
     * Delete a DrawItem when changing global sync
     * @param index
     */
    @Override
    public void delete(int index) {
        // stub
        view.setSelected(-1);
    }
    
    /**
     * Delete list of DrawItem when changing global sync
     */
    @Override
    public void deleteAll() {
        // Only clears the selection; the store keeps its items.
        onEventThread(() -> {
            view.setSelected(-1);
        });
    }
    
    private void addPicture(DrawItem item) 
            throws NullPointerException 
    {
        List<ImageItem> pictures = view.getImageItems();

        switch (item) {
            case Picture picture -> {
                int index = picture.getImageIndex();
                try {
                    ImageItem image = pictures.get(index);
                    int c = image.getReferenceCount();
                    // Zero or less restarts at 1, otherwise up by one, e.g. 0 → 1, 2 → 3.
                    int count = c > 0 ? image.getReferenceCount() + 1 : 1;
                    image.setReferenceCount(count);
                    pictures.set(index, image);
                } catch (IndexOutOfBoundsException e) {
                    logger.warning("Image not available.");
                }
            }
            case Grouped grouped -> {
                for (DrawItem shape : grouped.getDrawItems())
                    addPicture(shape);
            }
            default -> {
            }
        }
    }
    
    private void checkPictures(DrawItem item) {
        List<ImageItem> pictures = view.getImageItems();
        
        switch (item) {
            case Picture picture -> {
                try {
                    int index = picture.getImageIndex();
                    ImageItem image = pictures.get(index);
                    // The count can go below zero, e.g. 0 → -1.
                    int count = image.getReferenceCount() - 1;
                    image.setReferenceCount(count);
                    pictures.set(index, image);
                    // The same index can be queued twice; expungePictures rechecks the count.
                    if (count < 1)
                        deletions.add(index);
                } catch (IndexOutOfBoundsException e) {
                    logger.warning("Image not available.");
                }
            }
            case Grouped grouped -> {
                for (DrawItem shape : grouped.getDrawItems())
                    checkPictures(shape);
            }
            default -> {
            }
        }
    }

    @Override
    public void expungePictures() {
        List<ImageItem> pictures = view.getImageItems();

        for (Integer picture : deletions) {
            // Rechecked so a picture re-added since checkPictures keeps its image.
            int count = pictures.get(picture).getReferenceCount();
            if (count < 1)                      // remove definition if not in use
                pictures.get(picture).setImage(null);
        }
        deletions.clear();
    }
}
