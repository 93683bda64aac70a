/*
 * Base for keeping a CanvasView's drawing in step with a peer. Subclasses implement the abstract
 * operations and use the shared fields, which the constructor reads once from the view: its
 * document as the Endpoint, and its item store. onEventThread lets subclasses apply received
 * changes on the Swing event thread.
 */
package net.bravavia.draw.network;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.bravavia.draw.CanvasView;
import net.bravavia.draw.ItemStore;

public abstract class Synchroniser {
    protected CanvasView view;
    protected Endpoint endpoint;
    protected ItemStore store;

    private static final Logger logger = Logger.getLogger(Synchroniser.class.getName());

    public Synchroniser(CanvasView view) {
        this.view = view;
        this.endpoint = view.getDocument();
        this.store = view.getItemStore();
    }

    /**
     * Runs work inline when already on the event thread, because invokeAndWait would throw there;
     * otherwise it blocks until work has run. An interrupt restores the thread's interrupt flag.
     * An exception thrown by work arrives wrapped and is logged, not rethrown.
     */
    protected static void onEventThread(Runnable work) {
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(work);
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            logger.log(Level.WARNING, "Interrupted applying sync update.", exc);
        } catch (InvocationTargetException exc) {
            logger.log(Level.SEVERE, "Sync update failed on the Event Dispatch Thread.", exc);
        }
    }

    public abstract void register();
    public abstract void disconnect();
    public abstract void init();
    public abstract void synchronise();
    public abstract void update(Boolean start);
    public abstract void clear();
    public abstract void addTo(int page);
    public abstract void add(int itemid);
    public abstract void copyTo(int page);
    public abstract void updateTo(int itemid);
    public abstract void deleteFrom(int itemid);
    public abstract void delete(int itemid);
    public abstract void deleteAll();
    public abstract void expungePictures();
}
