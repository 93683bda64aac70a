/*
 * Holds drawing items in memory, each tagged with its last operation and time, and serves them to
 * synchronising clients through timestamp tokens. readRequests applies a client's batch of
 * creates, updates and deletes and returns a fresh token. getRequests decodes a token and returns
 * every change newer than it, with deletions first. Deleted items are only flagged and stay in the
 * list until the observer count, set by the caller and decremented on each getRequests call, drops
 * below one, so positions stay stable for clients still reading. Tokens are Base64 text of "1:"
 * followed by epoch milliseconds.
 */
package net.bravavia.draw.network;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.util.NanoClock;

import org.apache.commons.codec.binary.Base64;

/**
 * Document storage for a canvas\n
 * Stand-alone implementation
 */
public class Document extends Endpoint
{
    /**
     * Canvas order of items; a list index is the index clients send and receive, including items
     * flagged DELETE but not yet purged.
     */
    private final List<DocItem> items = new ArrayList<>();
    /**
     * Items seen flagged as DELETE during getRequests, held until the observer count drops below
     * one; an item seen by several calls is queued each time, and a repeat remove finds nothing.
     */
    private final List<DocItem> removed = new ArrayList<>();
    
    /**
     * Creation time of the store; getInitialToken encodes it so a new client receives every item
     * stamped after start-up.
     */
    private final Instant initial = Instant.now();
    /**
     * Written by each mutator and by getTimeToken; mutators copy it into the DocItem they stamp.
     */
    private Instant timestamp = Instant.now();
    /**
     * Used only to time getRequests for the FINEST log line.
     */
    private final Clock clock = new NanoClock();
    /**
     * Rounds elapsed nanoseconds to three significant digits, e.g. 1234567 becomes 1.23E+6,
     * printed as 1,230,000.
     */
    private final MathContext mathContext = new MathContext(3, RoundingMode.HALF_UP);
    private static final Logger logger = Logger.getLogger(Document.class.getName());    
    
    @Override
    public void connect() {
    }
    
    @Override
    public void disconnect() {
    }
    
    /**
     * Take an update request and introduce the client changes into the store\n
     * Return a new token for next client update
     * @param requests
     * @return requests
     */
    @Override
    public Requests readRequests(Requests requests) {
        int deleteCount = 0;
        
        // Requests apply in list order, so a CREATE at 0 shifts the old item 0 to 1 for the
        // requests after it, while a DELETE only flags and shifts nothing.
        for (Request p : requests.getRequests()) {
            switch (p.getCommand()) {
                case CREATE -> addItem(p.getIndex(), p.getDrawItem());
                // READ is stored like UPDATE: it replaces the item at that index, or appends when
                // the index is past the end.
                case READ, UPDATE -> replaceItem(p.getIndex(), p.getDrawItem());
                case DELETE -> {
                    // Counted even when the index is out of range and deleteItem only logs a
                    // warning.
                    deleteItem(p.getIndex());
                    ++deleteCount;
                }
                // Any other command is ignored and leaves the store untouched.
                default -> {
                }
            }
        }    

        // generate post-delete-processing metadata
        Requests req = new Requests();
        req.setDc(deleteCount);
        // Token for the moment this batch finished, used by the client as its next cutoff.
        req.setToken(getTimeToken());
        
        return req;
    }
    
    /**
     * Return all requests that have had a timestamp inserted after the token is decoded
     * @param token
     * @return requests
     */
    @Override
    public Requests getRequests(String token) {
        List<Integer> selection = new ArrayList<>();
        Requests requests = new Requests();
        
        // The cutoff: only items stamped strictly after it count as changed.
        Instant tm_stamp = decodeToken(token);

        // Timing statistics
        Instant startTime = Instant.now(clock);

        // Each call uses up one unit of the observer count set before the last write; flagged
        // items are purged once it is spent.
        decrementObsCount();
        
        for (DocItem item : items) {
            
            Instant stamp = item.getTimestamp();
            
            // A flagged item yields a DELETE request only if it was deleted after the token;
            // either way it is queued for purging and never sent as CREATE or UPDATE.
            if (item.getOp().equals(Operation.DELETE)) {
                // indexOf gives the position in the full list, flagged items included.
                if (stamp.isAfter(tm_stamp))
                    selection.add(items.indexOf(item));
                removed.add(item);
                continue;               // so we don't add the deleted item
             }
             
            // add item if changed since last access
            if (stamp.isAfter(tm_stamp)) {
                // Anything other than CREATE, READ included, is sent as UPDATE.
                switch (item.getOp()) {
                    case CREATE -> {
                        Request p = new Request(Operation.CREATE, items.indexOf(item));
                        p.setDrawItem(item.getItem());
                        requests.add(p);
                    }
                    default -> {
                        Request p = new Request(Operation.UPDATE, items.indexOf(item));
                        p.setDrawItem(item.getItem());
                        requests.add(p);
                    }
                }
            }
            // Now ensure same item not restored as create to any other client
            if (getObsCount() < 1 && item.getOp().equals(Operation.CREATE)) {
                item.setOp(Operation.UPDATE);
            }
        }
        
        // Sorted ascending and then each prepended, so DELETEs come first in descending order,
        // e.g. indices 2 and 5 give DELETE 5 then DELETE 2, keeping lower indices valid as higher
        // ones go.
        Collections.sort(selection);
        for (Integer index : selection) {   // Reverse the list of deletions
            Request request = new Request(Operation.DELETE, index);
            requests.prepend(request);
        }

        // Remove previously deleted items after all clients have been updated
        if (getObsCount() < 1) {
            // Walks the queue from its last entry backwards; the index is logged before each
            // removal.
            ListIterator<DocItem> iterator = removed.listIterator(removed.size());
            while (iterator.hasPrevious()) {
                DocItem item = iterator.previous();
                logger.log(Level.FINER, "Remove queued item at index {0}", items.indexOf(item));
                items.remove(item);
            }
            removed.clear();
        }
        
        // Token for this update
        requests.setToken(getTimeToken());
        
        Instant endTime = Instant.now(clock);
        
        // Grouped with UK separators, e.g. 1,230,000.
        String duration = String.format(Locale.UK, "%,.0f",
                BigDecimal.valueOf(
                        Duration.between(startTime, endTime).toNanos())
                        .round(mathContext));

        logger.log(Level.FINEST, "GET elapsed time: {0}ns", duration);
        
        return requests;
    }
    
    /**
     * Insert a new item into the store
     * @param index
     * @param d
     */
    @Override
    public void addItem(int index, DrawItem d) {
        timestamp = Instant.now();
        DocItem item = new DocItem(timestamp, Operation.CREATE, d);
        // Any index at or past the end appends; a negative index makes add throw
        // IndexOutOfBoundsException.
        if (index >= items.size()) {
            items.add(item);
            logger.log(Level.INFO, "Added item at Index: {0}", items.indexOf(item));
        } else {
            items.add(index, item);
            logger.log(Level.INFO, "Inserted item at Index: {0}", index);
        }
    }
    
    /**
     * Replace an item in the store, appending it if the index is beyond the end
     * @param index
     * @param d
     */
    @Override
    public void replaceItem(int index, DrawItem d) {
        timestamp = Instant.now();
        DocItem item = new DocItem(timestamp, Operation.UPDATE, d);
        // Past the end the item is appended rather than set, so the stored index can differ from
        // the one sent.
        if (index >= items.size()) {
            items.add(item);
            logger.log(Level.INFO, "Inserted item at Index: {0}", items.indexOf(item));
        } else {
            items.set(index, item);
            logger.log(Level.INFO, "Replaced item at Index: {0}", index);
        }
    }
    
    /**
     * Delete an item from the store
     * @param index
     */
    @Override
    public void deleteItem(int index) {
        timestamp = Instant.now();
        // Defer updates until all clients have had the chance to process them 
        try {
            // Flags instead of removing so later items keep their indices until getRequests purges
            // it; the new stamp is what getRequests compares with the token.
            items.get(index).setOp(Operation.DELETE);
            items.get(index).setTimestamp(timestamp);    
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range index only logs here, and the INFO line below is still written.
            logger.log(Level.WARNING, "Delete: {0}", e.getMessage());
        }
        
        logger.log(Level.INFO, "Deleted item at Index: {0}", index);
    }
    
    /**
     * @return current server timestamp
     */
    @Override
    public Instant getTimestamp() {
        // Reads the clock on every call and does not touch the timestamp field.
        return Instant.now();    
    }
    
    /**
     * Called by Synchroniser class when initialising,\n
     * in order to provide timestamps for a new canvas.
     * @return initial timestamp as a token
     */
    @Override
    public String getInitialToken() {
        // Always the store's creation time, so getRequests with it returns every item stamped
        // since then.
        return getToken(initial);
    }
    
    /**
     * @return Base64 encoded time token
     */
    private String getTimeToken() {
        timestamp = Instant.now();
        return getToken(timestamp);
    }
    
    /**
     * Return a Base64 encoded timestamp token
     * @param d
     * @return token
     */
    private String getToken(Instant d) {
        // Only whole milliseconds are kept, so with a token made at 10.7 ms (stored as 10) an item
        // stamped at 10.4 ms still counts as newer on the next read.
        String token = "1:" + d.toEpochMilli();
        return Base64.encodeBase64String(token.getBytes());
    }
    
    /**
     * Decode the extant token into the timestamp
     * @param token
     * @return decoded Timestamp
     */
    private Instant decodeToken(String token) {
        // Falls back to the current time only when UTF-8 decoding throws; a token with no ":" or a
        // non-numeric value throws out of this method.
        Instant d = Instant.now();
        try {
            byte[] b = Base64.decodeBase64(token);
            String t = new String(b, "UTF-8");
            String[] result = t.split(":");
            d = Instant.ofEpochMilli(Long.parseLong(result[1]));
        } catch (UnsupportedEncodingException e) {
            logger.severe(e.getMessage());
        }
        return d;
    }

}
