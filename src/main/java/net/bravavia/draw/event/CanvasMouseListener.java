package net.bravavia.draw.event;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * This class is responsible for handling the universal mouse events 
 * used in the drawing area. It implements multiple listener interfaces
 * and can be assigned to any handler class to avoid code duplication.
 */
public class CanvasMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {

    private EventHandler handler;

    /**
     * Set only on press or through the setters, so it holds the drag origin for a whole gesture.
     */
    private double startX;
    private double startY;
    /**
     * Updated on click, move, drag and wheel, but not on press or release, so upEvent sees the
     * last drag or move position.
     */
    private double tempX;
    private double tempY;
    private boolean leftbutton;
    private boolean rightbutton;
    private boolean doubleclick;
    private int wheel;
    /**
     * Only stored and returned here; this class never reads it.
     */
    private boolean snapEnabled;
    
    /**
     * Sets the specific event handling class responsible for operating the
     * mouse events dispatched by this listener.
     * 
     * @param eventHandler A class that implements the EventHandler interface.
     */
    public void setEventHandler(EventHandler eventHandler) {
        // The handler gets a back-reference before it is installed, so it can read coordinates and
        // button state through the getters.
        eventHandler.setListener(this);
        this.handler = eventHandler;
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        // BUTTON3 is 3, so the mask matches only when getButton() returns 3; NOBUTTON (0), BUTTON1
        // (1) and BUTTON2 (2) all give false.
        rightbutton = ((MouseEvent.BUTTON3 & me.getButton()) == MouseEvent.BUTTON3);
        handler.upEvent();
    }

    @Override
    public void mousePressed(MouseEvent me) {
        // The drag origin is captured before downEvent, so handlers can read it during the press.
        startX = me.getX();
        startY = me.getY();
        rightbutton = ((MouseEvent.BUTTON3 & me.getButton()) == MouseEvent.BUTTON3);
        handler.downEvent();
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        tempX = me.getX();
        tempY = me.getY();
        
        leftbutton = me.getButton() == MouseEvent.BUTTON1;
        rightbutton = ((MouseEvent.BUTTON3 & me.getButton()) == MouseEvent.BUTTON3);
        // Requires more than one click in the sequence; the count comes from the platform's
        // multi-click timing.
        doubleclick = me.getClickCount() > 1 && me.getButton() == MouseEvent.BUTTON1;
        handler.clickEvent();
        // Consumed only after the handler has run, so the handler still sees the event unconsumed.
        me.consume();
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        tempX = me.getX();
        tempY = me.getY();

        handler.moveEvent();
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        tempX = me.getX();
        tempY = me.getY();
        handler.dragEvent();
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        handler.enterEvent();
    }

    @Override
    public void mouseExited(MouseEvent me) {
        handler.exitEvent();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        tempX = mwe.getX();
        tempY = mwe.getY();
        // Negative when the wheel is rotated away from the user, positive towards the user.
        wheel = mwe.getWheelRotation();
        handler.wheelEvent();
    }
    
    /**
     * Sets the X-coordinate of the start point of a drag operation.
     * 
     * @param startX The X coordinate.
     */
    public void setStartX(double startX) {
        this.startX = startX;
    }

    /**
     * Returns the start X-coordinate of a drag operation.
     * 
     * @return The X coordinate.
     */
    public double getStartX() {
        return this.startX;
    }
    
    /**
     * Sets the Y-coordinate of the start point of a drag operation.
     * 
     * @param startY The Y coordinate.
     */
    public void setStartY(double startY) {
        this.startY = startY;
    }

    /**
     * Returns the start Y-coordinate of a drag operation.
     * 
     * @return The Y coordinate.
     */
    public double getStartY() {
        return this.startY;
    }
    
    /**
     * Returns the current X-coordinate of the event.
     * 
     * @return The X coordinate.
     */
    public double getTempX() {
        return this.tempX;
    }

    /**
     * Returns the current Y-coordinate of the event.
     * 
     * @return The Y coordinate.
     */
    public double getTempY() {
        return this.tempY;
    }

    /**
     * Returns true if the left mouse button was pressed.
     * 
     * @return <code>true</code> if yes.
     */
    public boolean getLeftClick() {
        return this.leftbutton;
    }

    /**
     * Returns true if the right mouse button was pressed.
     * 
     * @return <code>true</code> if yes.
     */
    public boolean getRightClick() {
        return this.rightbutton;
    }
    
    /**
     * Returns true if a double click was performed.
     * 
     * @return <code>true</code> if yes.
     */
    public boolean doubleClicked() {
        return this.doubleclick;
    }
    
    /**
     * Returns the direction in which the mouse wheel was rotated.
     * 
     * @return The wheel rotation value.
     */
    public int getWheel() {
        return this.wheel;
    }
    
    /**
     * Sets whether snapping is enabled.
     * 
     * @param snapEnabled <code>true</code> to enable snapping.
     */
    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }
    
    /**
     * Returns whether snapping is enabled.
     * 
     * @return <code>true</code> if snapping is enabled.
     */
    public boolean isSnapEnabled() {
        return this.snapEnabled;
    }
}
