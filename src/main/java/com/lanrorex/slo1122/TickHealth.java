/*
 * Times each server tick from its START phase to its END phase and keeps two views of that time.
 * On START, tick stores the nanosecond clock and snapshots of the terrain, populate,
 * Forge-generator and population counters. On END, it turns the elapsed time into microseconds and
 * writes it to a 400-entry ring. It also bumps the slow-tick totals, and for ticks of 200 ms or
 * more it builds a spike line from counter deltas. report and spikeReport read this shared static
 * state, and reset clears it.
 */
package com.lanrorex.slo1122;

import com.lanrorex.slo1122.core.ForgeGeneratorProfiler;
import com.lanrorex.slo1122.core.TerrainTiming;

import java.util.Arrays;
import java.util.Locale;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Samples the work done between START and END of every server tick. The last-400
 * number is for live monitoring; separately, every tick of 200 ms or more is kept in a
 * small ring buffer with the terrain counters from the same tick. This avoids
 * having to guess whether a freeze came from vanilla populate, Forge events, or our
 * /slopregen queue.
 */
public final class TickHealth {

    private static final int CAPACITY = 400;
    private static final int SPIKE_HISTORY = 8;
    private static final int[] SAMPLES_US = new int[CAPACITY];
    private static final String[] SPIKES = new String[SPIKE_HISTORY];
    /**
     * count is how many ring slots hold samples (capped at CAPACITY); next is the slot the next
     * sample overwrites.
     */
    private static int count, next, spikeCount, nextSpike;
    private static long begin, slow, verySlow, tickCount, maxUs;
    private static long beforeTerrain, beforePop, beforeForge, beforePopulation, lastPrintedTick;
    /**
     * Milliseconds; a spike is printed to stdout only when it reaches this value.
     */
    public static volatile int printSpikeThresholdMs = 500;

    private TickHealth() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new TickHealth());
    }

    /**
     * At LOWEST priority, START is stamped after other START handlers have run, and END is
     * measured after other END handlers, so their END work falls inside the sample.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void tick(TickEvent.ServerTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            begin = System.nanoTime();
            beforeTerrain = TerrainTiming.terrainCalls.get();
            beforePop = TerrainTiming.populateCalls.get();
            beforeForge = ForgeGeneratorProfiler.totalNanos.get();
            beforePopulation = WorldgenDiagnostics.populatedChunks.get();
            return;
        }
        // Zero means no START has been seen since the last END or reset, so there is no interval
        // to measure.
        if (begin == 0L) return;
        long us = (System.nanoTime() - begin) / 1_000L; begin = 0L; tickCount++;
        SAMPLES_US[next] = (int) Math.min(Integer.MAX_VALUE, us);
        // For example, with next at 399 the write goes to slot 399 and next wraps to 0,
        // overwriting the oldest sample.
        next = (next + 1) % CAPACITY; if (count < CAPACITY) count++;
        if (us >= 50_000L) slow++;
        if (us >= 200_000L) verySlow++;
        if (us > maxUs) maxUs = us;
        if (us >= 200_000L) {
            // Clamping keeps a delta from going negative if a counter is reset between START and
            // END.
            long terrain = Math.max(0L, TerrainTiming.terrainCalls.get() - beforeTerrain);
            long pop = Math.max(0L, TerrainTiming.populateCalls.get() - beforePop);
            // Integer division truncates, so 1_999_999 ns of Forge generator time reports as 1 ms.
            long forgeMs = Math.max(0L, (ForgeGeneratorProfiler.totalNanos.get() - beforeForge) / 1_000_000L);
            long popEvents = Math.max(0L, WorldgenDiagnostics.populatedChunks.get() - beforePopulation);
            String s = String.format(Locale.ROOT,
                    "tick#%d %.1fms terrain=%d vanillaPopulate=%d forgeGeneratorMs=%d populateEvents=%d pregenChunks=%d",
                    tickCount, us / 1_000.0, terrain, pop, forgeMs, popEvents,
                    TerrainPregenerator.attemptedThisTick());
            SPIKES[nextSpike] = s; nextSpike = (nextSpike + 1) % SPIKE_HISTORY;
            if (spikeCount < SPIKE_HISTORY) spikeCount++;
            // The tick gap limits output to one line per 200 ticks. Because lastPrintedTick starts
            // at 0, nothing prints before tick 200 after a reset.
            if (us >= printSpikeThresholdMs * 1_000L && tickCount - lastPrintedTick >= 200L) {
                lastPrintedTick = tickCount;
                System.out.println("[SLO1122] Slow server tick: " + s);
            }
        }
    }

    public static void reset() {
        count = 0; next = 0; begin = 0L; slow = 0L; verySlow = 0L; tickCount = 0L;
        maxUs = 0L; nextSpike = 0; spikeCount = 0; lastPrintedTick = 0L;
        Arrays.fill(SAMPLES_US, 0); Arrays.fill(SPIKES, null);
    }

    public static String report() {
        if (count == 0) return "SLO tick-work sampler: no ticks measured yet";
        int[] sorted = Arrays.copyOf(SAMPLES_US, count); Arrays.sort(sorted);
        // Summing into a long avoids overflowing int when 400 large samples are added.
        long sum = 0L; for (int v : sorted) sum += v;
        // Nearest-rank percentile: 400 samples give index ceil(380)-1 = 379, and 1 sample gives
        // index 0.
        int p95 = sorted[Math.min(count - 1, (int) Math.ceil(count * 0.95) - 1)];
        return String.format(Locale.ROOT,
                "SLO ticks (last %d): avg=%.1fms p95=%.1fms maxSinceReset=%.1fms >=50ms=%d >=200ms=%d",
                count, sum / (1_000.0 * count), p95 / 1_000.0, maxUs / 1_000.0, slow, verySlow);
    }

    /** Most recent measured spikes, oldest first. */
    public static String[] spikeReport() {
        // With no spikes, a single explanatory line is returned instead of an empty array.
        String[] out = new String[spikeCount == 0 ? 1 : spikeCount];
        if (spikeCount == 0) { out[0] = "No server ticks >=200ms recorded since last reset."; return out; }
        for (int i = 0; i < spikeCount; i++) {
            // Adding SPIKE_HISTORY keeps the index non-negative. With 8 spikes and nextSpike at 3,
            // i=0 maps to slot 3, the oldest.
            int idx = (nextSpike - spikeCount + i + SPIKE_HISTORY) % SPIKE_HISTORY;
            out[i] = SPIKES[idx];
        }
        return out;
    }
}
