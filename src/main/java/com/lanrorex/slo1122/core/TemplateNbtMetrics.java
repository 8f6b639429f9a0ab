/*
 * Counts template NBT reads and writes and sums the nanoseconds they take, in atomic totals shared
 * across threads. begin stores a start time for the current thread only while enabled is true. The
 * matching end clears that time and, if one was set, adds one call and the elapsed time. end does
 * not check enabled, so a call begun while enabled is still counted after enabled is turned off.
 */
package com.lanrorex.slo1122.core;

import java.util.concurrent.atomic.AtomicLong;

/** Lightweight, inert-by-default diagnostics for structure template NBT work. */
public final class TemplateNbtMetrics {

    /** Disabled by default. */
    public static volatile boolean enabled = false;
    public static final AtomicLong reads = new AtomicLong();
    public static final AtomicLong writes = new AtomicLong();
    public static final AtomicLong readNanos = new AtomicLong();
    public static final AtomicLong writeNanos = new AtomicLong();

    /**
     * Start times are kept per thread so that concurrent reads do not overwrite each other. A
     * second begin on the same thread before end replaces the earlier start.
     */
    private static final ThreadLocal<Long> READ_START = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> WRITE_START = new ThreadLocal<Long>();

    private TemplateNbtMetrics() { }

    public static void beginRead() {
        if (enabled) READ_START.set(Long.valueOf(System.nanoTime()));
    }

    public static void beginWrite() {
        if (enabled) WRITE_START.set(Long.valueOf(System.nanoTime()));
    }

    public static void endRead() {
        Long start = READ_START.get();
        // The start is removed before it is checked, so an end without a matching begin adds
        // nothing and no old start carries over.
        READ_START.remove();
        if (start != null) {
            reads.incrementAndGet();
            readNanos.addAndGet(System.nanoTime() - start.longValue());
        }
    }

    public static void endWrite() {
        Long start = WRITE_START.get();
        WRITE_START.remove();
        if (start != null) {
            writes.incrementAndGet();
            writeNanos.addAndGet(System.nanoTime() - start.longValue());
        }
    }
}
