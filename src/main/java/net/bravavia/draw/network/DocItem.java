/*
 * Pairs a drawing item with the last operation applied to it and the instant of that operation.
 * Document keeps one per canvas position and compares the stamp with a client's token to decide
 * what to send; all three fields can be changed after construction.
 */
package net.bravavia.draw.network;

import java.time.Instant;

import net.bravavia.draw.geom.DrawItem;

/**
 * Container class for documents passed by Requests
 */
public class DocItem 
{
    private DrawItem item;
    private Operation op;
    private Instant timestamp;

    /**
     * Arguments come in timestamp, operation, item order, which differs from the field order.
     */
    public DocItem(Instant t, Operation o, DrawItem d)
    {
        this.timestamp = t;
        this.op = o;
        this.item = d;
    }
    
    public void setItem(DrawItem item) {
        this.item = item;
    }
    
    public DrawItem getItem() {
        return item;
    }
    
    public void setOp(Operation op) {
        this.op = op;
    }
    
    public Operation getOp() {
        return op;
    }
    
    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }
    
    public Instant getTimestamp() {
        return timestamp;
    }
    
}
