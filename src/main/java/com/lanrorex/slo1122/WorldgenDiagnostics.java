/*
 * Measures Forge chunk population by pairing each Pre event with the following Post on the same
 * thread. Pre records the start time, and Post adds the elapsed nanos and counts one chunk.
 * TickHealth reads populatedChunks deltas per tick.
 */
package com.lanrorex.slo1122;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Counts and times Forge's chunk-population events. */
public final class WorldgenDiagnostics {
    public static final AtomicLong populatedChunks = new AtomicLong();
    public static final AtomicLong populationNanos = new AtomicLong();
    /**
     * Per-thread storage keeps population running on different threads from sharing one start
     * time.
     */
    private static final ThreadLocal<Long> START = new ThreadLocal<>();

    public static void register() { MinecraftForge.EVENT_BUS.register(new WorldgenDiagnostics()); }
    @SubscribeEvent public void before(PopulateChunkEvent.Pre e) { START.set(System.nanoTime()); }
    @SubscribeEvent public void after(PopulateChunkEvent.Post e) {
        Long start = START.get();
        // A Post with no recorded start is ignored. Removing the value stops a later unmatched
        // Post from reusing an old start.
        if (start != null) { populationNanos.addAndGet(System.nanoTime() - start); populatedChunks.incrementAndGet(); START.remove(); }
    }
}
