package net.bravavia.draw.event;

/**
 * Interface implemented by classes that perform event handling.
 */
public interface EventHandler {
    
    /**
     * Sets a mouse listener for the event handler.
     * 
     * @param listener The CanvasMouseListener implementation.
     */
    void setListener(CanvasMouseListener listener);
    
    /**
     * Returns the CanvasMouseListener used by the event handler.
     * 
     * @return The listener implementation.
     */
    CanvasMouseListener getListener();
    
    /**
     * Handles a mouseup event.
     */
    void upEvent();
    
    /**
     * Handles a mousedown event.
     */
    void downEvent();
    
    /**
     * Handles a mouseclick event.
     */
    void clickEvent();
    
    /**
     * Handles a mousemove event.
     */
    void moveEvent();
    
    /**
     * Handles a mousedrag event.
     */
    void dragEvent();
    
    /**
     * Handles a mouseenter event.
     */
    void enterEvent();
    
    /**
     * Handles a mouseexit event.
     */
    void exitEvent();
    
    /**
     * Handles a mousewheel event.
     */
    void wheelEvent();
}
