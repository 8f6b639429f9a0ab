/*
 * Times world-generator calls when profiling is switched on and adds up call counts and elapsed
 * nanoseconds for each generator class. ForgeWorldgenTransformer rewrites Forge's interface call
 * into generate, so each custom generator call passes through it. When enabled is false, generate
 * just forwards the call. The counters live in a concurrent map keyed by class name, plus one
 * global total; top reads them and reset clears them.
 */
package com.lanrorex.slo1122.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.fml.common.IWorldGenerator;

public final class ForgeGeneratorProfiler {
  /**
   * Checked on every generate call. Because the field is volatile, a switch made on another thread
   * is seen without locking.
   */
  public static volatile boolean enabled;
  /**
   * Sum of the time recorded for all generators; it moves with the per-class totals and is zeroed
   * only by reset.
   */
  public static final AtomicLong totalNanos = new AtomicLong();
  /**
   * Keyed by the generator's class name, so all instances of one class share a single Count.
   */
  private static final Map<String, Count> COUNTS = new ConcurrentHashMap<String, Count>();

  private ForgeGeneratorProfiler() {}

  public static void generate(
      IWorldGenerator generator,
      Random random,
      int chunkX,
      int chunkZ,
      World world,
      IChunkGenerator chunkGenerator,
      IChunkProvider chunkProvider) {
    // The disabled path forwards the call with no timing and no map access.
    if (!enabled) {
      generator.generate(random, chunkX, chunkZ, world, chunkGenerator, chunkProvider);
      return;
    }
    long started = System.nanoTime();
    try {
      generator.generate(random, chunkX, chunkZ, world, chunkGenerator, chunkProvider);
    } finally {
      // This runs in finally, so a generator that throws is still counted and timed before the
      // exception propagates. computeIfAbsent creates the Count atomically the first time a class
      // is seen.
      Count count = COUNTS.computeIfAbsent(generator.getClass().getName(), k -> new Count());
      count.calls.incrementAndGet();
      long elapsed = System.nanoTime() - started;
      count.nanos.addAndGet(elapsed);
      totalNanos.addAndGet(elapsed);
    }
  }

  public static void reset() {
    COUNTS.clear();
    totalNanos.set(0L);
  }

  /**
   * Copies the entries and sorts them by total nanoseconds, highest first, then formats at most
   * limit of them. A limit of zero or less yields an empty list.
   */
  public static List<String> top(int limit) {
    List<Map.Entry<String, Count>> entries = new ArrayList<Map.Entry<String, Count>>(COUNTS.entrySet());
    entries.sort(new Comparator<Map.Entry<String, Count>>() {
        @Override public int compare(Map.Entry<String, Count> left, Map.Entry<String, Count> right) {
          return Long.compare(right.getValue().nanos.get(), left.getValue().nanos.get());
        }
      });
    List<String> result = new ArrayList<String>();
    int count = 0;
    for (Map.Entry<String, Count> e : entries) {
      if (count++ >= limit) break;
      long calls = e.getValue().calls.get();
      // Milliseconds are truncated, and avgMs divides the truncated total. For example, 3 calls
      // totalling 2,900,000 ns give totalMs=2 and avgMs=0.
      long ms = e.getValue().nanos.get() / 1_000_000L;
      result.add(e.getKey() + " calls=" + calls + " totalMs=" + ms + " avgMs=" + (calls == 0 ? 0 : ms / calls));
    }
    return result;
  }

  private static final class Count {
    final AtomicLong calls = new AtomicLong();
    final AtomicLong nanos = new AtomicLong();
  }
}
