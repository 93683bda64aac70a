/*
 * Base for the stores a synchroniser talks to. It declares the connection, CRUD and token
 * operations, keeps a "changed" flag that is broadcast to property-change listeners, and keeps an
 * observer count that subclasses use while serving reads.
 */
package net.bravavia.draw.network;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.time.Instant;

import net.bravavia.draw.geom.DrawItem;

/**
 * Abstract class that serves as interface between implementations of Endpoint and the DrawPerspective application
 */
public abstract class Endpoint
{
    /**
     * Listeners register per property name; ModelSyncImpl registers the canvas view for "changed".
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean changed;
    /**
     * Reset only by setObsCount and lowered by decrementObsCount.
     */
    protected int observerCount;
    
    public void addPropertyChangeListener(String property, PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(property, listener);
    }
    
    public void removePropertyChangeListener(String property, PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(property, listener);
    }
    
    public boolean getChanged() {
        return changed;
    }
    
    /**
     * Passing !newValue as the old value means the two always differ, so every call fires, even
     * one repeating the current value.
     */
    public void setChanged(boolean newValue) {
        changed = newValue;
        // initiate CanvasView.propertyChange() method via registered listener 
        pcs.firePropertyChange("changed", !newValue, newValue);
    }
    
    /**
     * Two per listener beyond the first, e.g. three listeners give 2 * (3 - 1) = 4; with no
     * listeners the count becomes -2.
     */
    public void setObsCount() {
        // conversion to 0-indexed array, and double count & decrement due to update & add propagation signals
        observerCount = 2 * (pcs.getPropertyChangeListeners().length - 1);   // keep track of number of observers
    }
    
    protected int getObsCount() {
        return observerCount;
    }
    
    /**
     * No lower bound; repeated reads drive the count below zero.
     */
    protected void decrementObsCount() {
        --observerCount;
    }
    
    // Synchroniser view interface
    public abstract void connect();
    public abstract void disconnect();
    
    public abstract Requests readRequests(Requests requests);
    public abstract Requests getRequests(String token);
    
    public abstract void addItem(int index, DrawItem drawItem);
    public abstract void replaceItem(int index, DrawItem drawItem);
    public abstract void deleteItem(int index);
    
    public abstract Instant getTimestamp();
    public abstract String getInitialToken();

}
