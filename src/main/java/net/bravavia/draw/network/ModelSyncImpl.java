/*
 * Keeps the local canvas and its shared image list in step with an Endpoint store. Local edits are
 * not sent at once: addTo, updateTo, deleteFrom and the rest queue CREATE, UPDATE or DELETE
 * requests. update then pulls remote changes, pushes the queue, pulls again and clears what it
 * pushed from the queue on the Swing event thread. Incoming requests for indices with a pending
 * local request are dropped so they cannot overwrite local edits. Image reference counts rise
 * when pictures are added and fall on delete, and indices that fall below one wait in deletions
 * until expungePictures clears their image data.
 */
package net.bravavia.draw.network;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.ImageItem;
import net.bravavia.draw.enums.KeyboardHandlerType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;

/**
 * ModelSync class synchronises all client instances of the model with the Endpoint store
 */
public final class ModelSyncImpl extends Synchroniser
{
    /**
     * Outgoing queue of local requests; it grows from the queueing methods and loses the pushed
     * requests only at the end of update, on the event thread.
     */
    private final Requests requests = new Requests();
    /**
     * Image indices whose reference count fell below one in checkPictures.
     */
    private final List<Integer> deletions = new ArrayList<>();
    /**
     * Cutoff for the next pull; replaced by each batch read and by the store's reply to a push.
     */
    private String token;
    private static final Logger logger = Logger.getLogger(ModelSyncImpl.class.getName());
    
    public ModelSyncImpl(CanvasView view) {
        super(view);
    }
    
    /**
     * Register with Endpoint
     */
    @Override
    public void register() {
        // Registering the view lets setChanged calls reach its propertyChange; the initial token
        // makes the first pull fetch everything.
        endpoint.addPropertyChangeListener("changed", view);
        endpoint.connect();
        token = endpoint.getInitialToken();
        logger.info("Connected to Endpoint.");        
    }
    
    /**
     * Deregister with Endpoint
     */
    @Override
    public void disconnect() {
        endpoint.removePropertyChangeListener("changed", view);
        endpoint.disconnect();
        logger.info("Disconnected from Endpoint.");
    }
    
    /**
     * Initial load of model from endpoint
     */
    @Override
    public void init() {
        synchronise();
    }
    
    /**
     * Load the whole model from endpoint using the initial token,\n
     * then reset the view and replay the store on the event thread
     */
    @Override
    public void synchronise() {
        // Fetched on the calling thread; reset and replay then run on the event thread in that
        // order.
        Requests reqs = endpoint.getRequests(endpoint.getInitialToken());
        onEventThread(() -> {
            reset();                        // clear
            expungePictures();              // clear internal defs
            readRequests(reqs);             // load latest store
            endpoint.setChanged(false);     // disable sync
        });
    }

    /**
     * Propagate changes to/from client and synchroniser
     * @param sync local:shutdown, remote:sync
    */
    @Override
    public void update(Boolean sync) {
        // The first pull uses the token from the previous exchange.
        Requests reqsA = endpoint.getRequests(token);
        logger.log(Level.FINEST, "get requests #1 with token {0}", token);

        // invokeAndWait blocks until the remote batch is applied, so it is filtered against the
        // queue as it stands before the push.
        Requests pushed = new Requests();
        try {
            // apply remote changes to the local model, and take the queue to push on the event
            // thread, where requests are queued
            SwingUtilities.invokeAndWait(() -> {
                readRequests(reqsA);
                pushed.getRequests().addAll(requests.getRequests());
            });
            
        } catch (InterruptedException | InvocationTargetException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        
        // send local changes to the remote store
        if (!pushed.getRequests().isEmpty()) {
            logger.log(Level.FINER, "put requests with token {0}", token);
            // The observer count is set just before the push so the store delays purging deletions
            // until the following reads.
            endpoint.setObsCount();
            // The store's reply token replaces the current one for the second pull.
            token = endpoint.readRequests(pushed).getToken();
        }

        // Refresh local data from remote store
        Requests reqsB = endpoint.getRequests(token);
        logger.log(Level.FINEST, "get request #2 with token {0}", reqsB.getToken());
        
        SwingUtilities.invokeLater(() -> {
            // reqsB is still filtered against the full queue here, so remote changes to indices
            // just pushed are dropped from this batch too.
            readRequests(reqsB);
            // forced sync, clear image definitions
            if (true == sync) {
                // Reached only when sync is true; a null sync throws on unboxing in the check
                // above.
                expungePictures();
                view.getImageItems().clear();
            }
            // Only the pushed requests leave the queue; those queued since wait for the next update.
            requests.getRequests().subList(0, pushed.getRequests().size()).clear();
        });

    }
    
    /**
     * Execute the requests for the CRUD operations sent by remote clients\n
     * For each: <p>index points to position of DrawItem in the list, <p>d is the DrawItem,
     * so add or delete as per their command
     * @param reqs
     */
    private void readRequests(Requests reqs) {
        boolean added = false;
        // The token is taken before filtering, so dropped requests are not fetched again with it.
        token = reqs.getToken();
        
        reqs = filterRequest(reqs);
        
        for (Request p : reqs.getRequests()) {
            switch (p.getCommand()) {
                case CREATE -> {
                    // Inserts go through the view while deletes act on the store directly.
                    view.addItem(p.getIndex(), p.getDrawItem());
                }
                case UPDATE -> {
                    view.replaceItem(p.getIndex(), p.getDrawItem());
                }
                case DELETE -> {
                    // The removed item's pictures lose their image data only if their count is
                    // already below one.
                    DrawItem deleted = store.removeAt(p.getIndex());
                    if (deleted != null)
                        removePicture(deleted);
                }
                default -> {
                }
            }
            // Set for every request, so any non-empty batch, even one of ignored commands, gives a
            // single refresh.
            added = true;
        }
                
        // refresh the view once if any requests were applied, instead of every iteration
        if (added) {
            view.removeItems();
            view.callRepaint();
        }
    }
    
    private void addCreateRequest(int index, DrawItem item) {
        Request p = new Request(Operation.CREATE, index);
        p.setDrawItem(item);
        requests.getRequests().add(p);
        // Each queued request resets the batch token to the current one.
        requests.setToken(token);
    }
    
    private void addUpdateRequest(int index, DrawItem item) {
        Request p = new Request(Operation.UPDATE, index);
        p.setDrawItem(item);
        requests.getRequests().add(p);
        requests.setToken(token);
    }
    
    private void addDeleteRequest(int index) {
        Request p = new Request(Operation.DELETE, index);
        requests.getRequests().add(p);
        requests.setToken(token);
    }
    
    /**
     * Drop incoming requests for indices that have pending local requests
     */
    private Requests filterRequest(Requests reqs) {
        Requests p;

        // With nothing pending, the same object is returned unchanged.
        if (requests.getRequests().isEmpty())
            return reqs;
        
        p = new Requests();
        // Matches are gathered first and removed in a second loop rather than during the for-each
        // over the same list.
        for (Request request : reqs.getRequests()) {
            if (requestIn(request.getIndex()))
                p.getRequests().add(request);
        }
        
        for (Request request : p.getRequests()) {
            // Removal uses Request equality, so it depends on how Request compares.
            reqs.getRequests().remove(request);
        }
        
        return reqs;
    }
    
    private boolean requestIn(int index) {
        // True if any queued request of any command targets the index; the loop does not stop
        // early.
        boolean in = false;
        for (Request request : requests.getRequests()) {
            if (request.getIndex() == index)
                in = true;
        }
        return in;
    }
    
    /**
     * On Canvas creation or clear command, delete all canvas items
     */
    @Override
    public void clear() {
        // Only local state is cleared; no requests are queued, so the store keeps its items.
        // Pending deletions are expunged while the image list still holds their indices.
        onEventThread(() -> {
            store.clear();
            expungePictures();
            view.getImageItems().clear();
            reset();
        });
    }
    
    /**
     * Reset state to initial conditions with no selection
     */
    private void reset() {
        view.setSelected(-1);
        view.setEditing(KeyboardHandlerType.MOVE);        
    }
    
    /**
     * When changing local client, copy item to remote store
     * @param index
     */
    @Override
    public void addTo(int index) {
        // Becomes false when addPicture throws, in which case the item is dropped locally and
        // nothing is queued.
        boolean okToAdd = true;
        
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;

        try {
            // A NullPointerException means the picture's image entry is null, e.g. a null element
            // in the image list; an out-of-range index only logs inside addPicture.
            addPicture(item);
        } catch (NullPointerException e) {
            logger.warning("Image has been deleted.");
            store.removeAt(index);
            okToAdd = false;
        }

        // Runs even after a failure, clearing image data for any pending deletions.
        expungePictures();            
        
        if (okToAdd) {
            addCreateRequest(index, item);
            view.setSelected(-1);
            view.setNewItem(null);
            endpoint.setChanged(false);     // disable self-sync
        }
    }
    
    /**
     * When changing global sync, copy item to remote store
     * @param index
     */
    @Override
    public void add(int index) {
        // Unlike addTo, reference counts are left unchanged.
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;

        addCreateRequest(index, item);
        view.setSelected(-1);
        view.setNewItem(null);
        endpoint.setChanged(false);     // disable self-sync
    }
    
    /**
     * Copy local changed DrawItem to remote store
     * @param index
     */
    @Override
    public void copyTo(int index) {
        // Queues a CREATE but keeps the current selection.
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;
        
        addCreateRequest(index, item);
        view.setNewItem(null);
        endpoint.setChanged(false);     // disable self-sync
    }
    
    /**
     * Copy local changed DrawItem to remote store
     * @param index
     */
    @Override
    public void updateTo(int index) {
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;
        
        addUpdateRequest(index, item);
        endpoint.setChanged(false);     // disable self-sync
        
    }
    
    /**
     * Delete a DrawItem when changing local client
     * @param index
     */
    @Override
    public void deleteFrom(int index) {
        DrawItem item = store.lookupId(index);
        if (item == null)
            return;
        
        // Counts are lowered before the DELETE is queued; image data is cleared later by
        // expungePictures.
        checkPictures(item);
        addDeleteRequest(index);
        view.setSelected(-1);
        endpoint.setChanged(false);     // disable self-sync
    }
    
    /**
     * Delete a DrawItem when changing global sync
     * @param index
     */
    @Override
    public void delete(int index) {
        // Queues a DELETE without looking up the item or adjusting picture counts.
        addDeleteRequest(index);
        view.setSelected(-1);
        endpoint.setChanged(false);   // disable self-sync
    }
    
    /**
     * Delete list of DrawItem when changing global sync
     */
    @Override
    public void deleteAll() {
        // Delete from the end so remaining indices stay valid
        for (int index = store.size() - 1; index >= 0; --index) {
            // With three items this queues DELETE 2, then 1, then 0.
            addDeleteRequest(index);
        }
        onEventThread(() -> {
            view.setSelected(-1);
        });
        // The only queueing method here that sets changed to true.
        endpoint.setChanged(true);     // enable sync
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
                    // A count of zero or less restarts at 1, otherwise it goes up by one, e.g. -1
                    // → 1, 0 → 1, 2 → 3.
                    int count = c > 0 ? image.getReferenceCount() + 1 : 1;
                    image.setReferenceCount(count);
                    // Writes the same object back; its count was already changed in place.
                    pictures.set(index, image);
                } catch (IndexOutOfBoundsException e) {
                    logger.warning("Image not available.");
                }
            }
            case Grouped grouped -> {
                // Groups recurse so every nested Picture is counted.
                for (DrawItem shape : grouped.getDrawItems())
                    addPicture(shape);
            }
            default -> {
            }
        }
    }
    
    private void removePicture(DrawItem item) {
        List<ImageItem> pictures = view.getImageItems();

        switch (item) {
            case Picture picture -> {
                try {
                    int index = picture.getImageIndex();
                    ImageItem image = pictures.get(index);
                    // Clears image data only; the count is not lowered here, unlike checkPictures.
                    if (image.getReferenceCount()< 1)
                        image.setImage(null);
                } catch (IndexOutOfBoundsException e) {
                    logger.warning("Image not available.");
                }
            }
            case Grouped grouped -> {
                for (DrawItem shape : grouped.getDrawItems())
                    removePicture(shape);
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
                    // The count can go below zero, e.g. 0 → -1; addPicture later restarts such a
                    // count at 1.
                    int count = image.getReferenceCount() - 1;
                    image.setReferenceCount(count);
                    pictures.set(index, image);
                    // An index can be queued more than once; expungePictures checks the count
                    // again before clearing.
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
            // The count is read again, so a picture re-added since checkPictures keeps its image.
            int count = pictures.get(picture).getReferenceCount();
            if (count < 1)                      // remove definition if not in use
                pictures.get(picture).setImage(null);
        }
        deletions.clear();
    }

}
