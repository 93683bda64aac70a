package net.bravavia.draw;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies one item of the ItemStore for as long as it stays there, whatever its position.
 */
public record ItemId(long value) {

    private static final AtomicLong next = new AtomicLong();

    public static ItemId create() {
        return new ItemId(next.incrementAndGet());
    }
}
