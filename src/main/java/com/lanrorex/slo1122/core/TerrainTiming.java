/*
 * Counts terrain and population calls and sums their nanoseconds, using paired before and after
 * calls on the same thread. Unlike the template metrics, it starts enabled and checks enabled
 * again in after, so a sample is dropped if timing is switched off between the two calls. For
 * example, before at 1000 ns and after at 4000 ns adds one call and 3000 ns.
 */
package com.lanrorex.slo1122.core;

import java.util.concurrent.atomic.AtomicLong;

/** Timing counters for terrain and population work. */
public final class TerrainTiming {
    public static volatile boolean enabled = true;
    public static final AtomicLong terrainCalls = new AtomicLong();
    public static final AtomicLong terrainNanos = new AtomicLong();
    public static final AtomicLong populateCalls = new AtomicLong();
    public static final AtomicLong populateNanos = new AtomicLong();

    private static final ThreadLocal<Long> TERRAIN_START = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> POPULATE_START = new ThreadLocal<Long>();

    private TerrainTiming() { }

    public static void beforeTerrain() {
        if (enabled) TERRAIN_START.set(Long.valueOf(System.nanoTime()));
    }

    public static void afterTerrain() {
        Long start = TERRAIN_START.get();
        TERRAIN_START.remove();
        if (start != null && enabled) {
            terrainCalls.incrementAndGet();
            terrainNanos.addAndGet(System.nanoTime() - start.longValue());
        }
    }

    public static void beforePopulate() {
        if (enabled) POPULATE_START.set(Long.valueOf(System.nanoTime()));
    }

    public static void afterPopulate() {
        Long start = POPULATE_START.get();
        POPULATE_START.remove();
        if (start != null && enabled) {
            populateCalls.incrementAndGet();
            populateNanos.addAndGet(System.nanoTime() - start.longValue());
        }
    }

    /**
     * Sets each counter to zero one at a time, so an after call that runs at the same moment can
     * leave calls and nanos out of step with each other.
     */
    public static void reset() {
        terrainCalls.set(0L);
        terrainNanos.set(0L);
        populateCalls.set(0L);
        populateNanos.set(0L);
    }
}
