/*
 * Reports UTC instants by adding the System.nanoTime elapsed since construction to the wall-clock
 * instant taken at that moment.
 */
package net.bravavia.draw.util;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * A UTC clock whose instants have nanosecond resolution, for timing work.
 */
public class NanoClock extends Clock {
    private final Instant origin = Instant.now();
    private final long originNanos = System.nanoTime();

    @Override
    public ZoneId getZone() {
        return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(ZoneId zone) {
        return Clock.fixed(instant(), zone);
    }

    @Override
    public Instant instant() {
        // Later wall-clock changes don't move it; instants advance with System.nanoTime alone.
        return origin.plusNanos(System.nanoTime() - originNanos);
    }
}
