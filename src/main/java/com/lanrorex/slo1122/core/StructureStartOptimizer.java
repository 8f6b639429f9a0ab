/*
 * Generates a structure start's components for one generation box while skipping the intersection
 * check on components that cannot reach that box. For each start it builds a ComponentIndex that
 * buckets components by the chunk columns their boxes cover. It caches that index in a weak map
 * keyed by the start and reuses it only while the list and every recorded box are unchanged. A
 * query returns candidates in list order. generateStructure then applies the same
 * intersect-and-generate test as vanillaLoop and removes components whose generation returned
 * false. When indexing is off, the list is too small or too large, the index fails, or it would
 * not cut more than a fifth of the checks, the full vanilla loop runs instead. Atomic counters
 * record queries, hits, skipped checks, fallbacks, rebuilds and time.
 */
package com.lanrorex.slo1122.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.World;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraft.world.gen.structure.StructureStart;

public final class StructureStartOptimizer {
  public static volatile boolean enabled = true;
  /**
   * Starts with fewer components than this take the vanilla loop. The value is raised to at least
   * 1 where it is read.
   */
  public static volatile int minimumComponents = 32;
  /**
   * A component whose box covers more chunk cells than this goes into the global list instead of
   * the cell buckets.
   */
  public static volatile int maxCellsPerComponent = 256;
  /**
   * A generation box spanning more cells than this makes the query give up and fall back.
   */
  private static final int MAX_QUERY_CELLS = 4096;
  public static final AtomicLong queries = new AtomicLong();
  public static final AtomicLong indexHits = new AtomicLong();
  public static final AtomicLong avoidedChecks = new AtomicLong();
  public static final AtomicLong indexedComponents = new AtomicLong();
  public static final AtomicLong indexedNanos = new AtomicLong();
  public static final AtomicLong directCellQueries = new AtomicLong();
  public static final AtomicLong mergedCellQueries = new AtomicLong();
  public static final AtomicLong fallbacks = new AtomicLong();
  public static final AtomicLong mutationRebuilds = new AtomicLong();
  public static volatile int maxIndexedComponents = 16_384;
  /**
   * Weak keys let an index be dropped once its StructureStart is no longer referenced elsewhere.
   * Compound operations also hold the map's own lock explicitly.
   */
  private static final Map<StructureStart, ComponentIndex> INDEXES = Collections.synchronizedMap(new WeakHashMap<StructureStart, ComponentIndex>());

  private StructureStartOptimizer() {}

  public static void clearIndexes() {
    synchronized (INDEXES) {
      INDEXES.clear();
    }
  }

  public static void generateStructure(StructureStart start, World world, Random random, StructureBoundingBox generationBox) {
    List<StructureComponent> components = start.func_186161_c();
    if (!enabled || components == null || components.size() < Math.max(1, minimumComponents)
        || components.size() > maxIndexedComponents) {
      vanillaLoop(components, world, random, generationBox);
      return;
    }
    long started = System.nanoTime();
    List<Entry> candidates;
    try {
      ComponentIndex index = getIndex(start, components);
      // A list that holds the same component object twice always falls back to the vanilla loop.
      candidates = index.hasDuplicateReferences ? null : index.query(generationBox, components.size());
      queries.incrementAndGet();
      if (candidates != null) {
        indexHits.incrementAndGet();
        // For example, 100 components with 12 candidates add 88.
        avoidedChecks.addAndGet(Math.max(0, components.size() - candidates.size()));
      }
    } catch (RuntimeException indexFailure) {
      fallbacks.incrementAndGet();
      vanillaLoop(components, world, random, generationBox);
      return;
    } finally {
      indexedNanos.addAndGet(System.nanoTime() - started);
    }
    if (candidates == null) {
      fallbacks.incrementAndGet();
      vanillaLoop(components, world, random, generationBox);
      return;
    }
    boolean removedAny = false;
    for (Entry entry : candidates) {
      StructureComponent component = entry.component;
      StructureBoundingBox componentBox = component.func_74874_b();
      // This is the same test as vanillaLoop: components outside the box are skipped, and only a
      // false result from generation leads to removal.
      if (!componentBox.func_78884_a(generationBox) || component.func_74875_a(world, random, generationBox)) continue;
      // Earlier removals shift indices in the live list, so remove by identity.
      for (int i = 0; i < components.size(); i++) {
        if (components.get(i) == component) { components.remove(i); removedAny = true; break; }
      }
    }
    // The cached index no longer matches the shortened list.
    if (removedAny) {
      synchronized (INDEXES) { INDEXES.remove(start); }
    }
  }

  /**
   * Walks the list in order and removes a component through the iterator when its box intersects
   * and its generation returns false. A null list does nothing.
   */
  private static void vanillaLoop(List<StructureComponent> components,
                                  World world,
                                  Random random,
                                  StructureBoundingBox generationBox) {
    if (components == null) return;
    Iterator<StructureComponent> iterator = components.iterator();
    while (iterator.hasNext()) {
      StructureComponent component = iterator.next();
      if (component.func_74874_b().func_78884_a(generationBox)
          && !component.func_74875_a(world, random, generationBox)) {
        iterator.remove();
      }
    }
  }

  /**
   * The cached index is reused only for the same list object, the same size, and identical
   * components and boxes at every position. Otherwise a new index is built, and a mutation rebuild
   * is counted when an old one existed. Everything runs under the map lock, so concurrent callers
   * for one start share one index.
   */
  private static ComponentIndex getIndex(StructureStart start, List<StructureComponent> components) {
    synchronized (INDEXES) {
      ComponentIndex existing = INDEXES.get(start);
      if (existing != null && existing.sourceList == components && existing.sourceSize == components.size()
          && existing.matches(components)) return existing;
      if (existing != null) mutationRebuilds.incrementAndGet();
      ComponentIndex built = new ComponentIndex(components, Math.max(1, maxCellsPerComponent));
      // Each build adds the full list size again, so rebuilds count components repeatedly.
      indexedComponents.addAndGet(components.size());
      INDEXES.put(start, built);
      return built;
    }
  }

  /**
   * Puts chunk X in the high 32 bits and chunk Z's unsigned bits in the low 32, so distinct pairs
   * never collide. For example, (1, -1) gives 0x1FFFFFFFF.
   */
  private static long cellKey(int chunkX, int chunkZ) { return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL); }
  /**
   * floorDiv rounds negative coordinates down: -1 and -16 map to chunk -1, and -17 maps to -2.
   */
  private static int chunk(int blockCoordinate) { return Math.floorDiv(blockCoordinate, 16); }

  /**
   * Each component uses seven ints: a marker of 1 followed by the six box coordinates. A null box
   * stores only Integer.MIN_VALUE as its marker, so it can be told apart from any real box.
   */
  private static void captureBounds(int[] out, int offset, StructureBoundingBox b) {
    if (b == null) { out[offset] = Integer.MIN_VALUE; return; }
    out[offset] = 1; out[offset + 1] = b.field_78897_a; out[offset + 2] = b.field_78895_b;
    out[offset + 3] = b.field_78896_c; out[offset + 4] = b.field_78893_d;
    out[offset + 5] = b.field_78894_e; out[offset + 6] = b.field_78892_f;
  }

  /**
   * A box that changed between null and non-null, or in any coordinate, reports a change.
   */
  private static boolean unchangedBounds(int[] a, int o, StructureBoundingBox b) {
    if (b == null) return a[o] == Integer.MIN_VALUE;
    return a[o] == 1 && a[o + 1] == b.field_78897_a && a[o + 2] == b.field_78895_b
        && a[o + 3] == b.field_78896_c && a[o + 4] == b.field_78893_d
        && a[o + 5] == b.field_78894_e && a[o + 6] == b.field_78892_f;
  }

  /**
   * order is the component's position in the list when the index was built. It serves both as the
   * merge key and as the BitSet index.
   */
  private static final class Entry {
    final int order;
    final StructureComponent component;
    Entry(int order, StructureComponent component) { this.order = order; this.component = component; }
  }

  private static final class ComponentIndex {
    final List<StructureComponent> sourceList;
    final int sourceSize;
    /**
     * Maps a cell key to the entries whose X/Z range covers that chunk column. Y is ignored, and
     * each bucket is in ascending order because entries are added by increasing position.
     */
    final Map<Long, List<Entry>> cells = new HashMap<Long, List<Entry>>();
    /**
     * Entries with a null box, an inverted box or too many cells. Every query must include them.
     */
    final List<Entry> global = new ArrayList<Entry>();
    final List<Entry> all = new ArrayList<Entry>();
    final int[] bounds;
    final boolean hasDuplicateReferences;

    ComponentIndex(List<StructureComponent> components, int maxCells) {
      sourceList = components; sourceSize = components.size();
      bounds = new int[components.size() * 7];
      Set<StructureComponent> unique = Collections.newSetFromMap(new IdentityHashMap<StructureComponent, Boolean>());
      boolean dup = false;
      for (int i = 0; i < components.size(); i++) {
        StructureComponent component = components.get(i);
        if (!unique.add(component)) dup = true;
        Entry entry = new Entry(i, component);
        all.add(entry);
        StructureBoundingBox box = component.func_74874_b();
        StructureStartOptimizer.captureBounds(bounds, i * 7, box);
        // A null or inverted box has no usable cell range, so the entry can never be excluded.
        if (box == null || box.field_78893_d < box.field_78897_a || box.field_78892_f < box.field_78896_c) {
          global.add(entry); continue;
        }
        int minChunkX = chunk(box.field_78897_a), maxChunkX = chunk(box.field_78893_d);
        int minChunkZ = chunk(box.field_78896_c), maxChunkZ = chunk(box.field_78892_f);
        // Long arithmetic keeps extreme coordinates from overflowing. For example, x 0..40 spans
        // chunks 0..2 (width 3) and z 0..15 spans depth 1, giving 3 cells.
        long width = (long) maxChunkX - minChunkX + 1L, depth = (long) maxChunkZ - minChunkZ + 1L;
        long cellCount = width * depth;
        if (width <= 0 || depth <= 0 || cellCount <= 0 || cellCount > maxCells) { global.add(entry); continue; }
        for (int cx = minChunkX; cx <= maxChunkX; cx++)
          for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            long key = cellKey(cx, cz); List<Entry> bucket = cells.get(key);
            if (bucket == null) { bucket = new ArrayList<Entry>(); cells.put(key, bucket); }
            bucket.add(entry);
          }
      }
      hasDuplicateReferences = dup;
    }

    /**
     * Checks identity and recorded bounds position by position. A replaced component or a moved or
     * resized box invalidates the index.
     */
    boolean matches(List<StructureComponent> components) {
      if (components.size() != sourceSize) return false;
      for (int i = 0; i < sourceSize; i++) {
        if (components.get(i) != all.get(i).component) return false;
        StructureBoundingBox b = components.get(i).func_74874_b();
        if (!StructureStartOptimizer.unchangedBounds(bounds, i * 7, b)) return false;
      }
      return true;
    }

    /**
     * A null result means the caller should fall back to the vanilla loop rather than treat the
     * box as empty.
     */
    List<Entry> query(StructureBoundingBox box, int componentCount) {
      if (box == null) return null;
      int minChunkX = chunk(box.field_78897_a), maxChunkX = chunk(box.field_78893_d);
      int minChunkZ = chunk(box.field_78896_c), maxChunkZ = chunk(box.field_78892_f);
      long width = (long) maxChunkX - minChunkX + 1L, depth = (long) maxChunkZ - minChunkZ + 1L;
      long cellCount = width * depth;
      if (width <= 0 || depth <= 0 || cellCount <= 0 || cellCount > MAX_QUERY_CELLS) return null;
      // With one cell and no global entries, the bucket itself is returned without a copy, but
      // only if it holds under 80% of the components. For example, with 40 components a bucket of
      // 31 gives 155 < 160 and is used, while a bucket of 32 gives 160 and falls back.
      if (cellCount == 1L && global.isEmpty()) {
        List<Entry> bucket = cells.get(cellKey(minChunkX, minChunkZ));
        int size = bucket == null ? 0 : bucket.size();
        if (size * 5L < componentCount * 4L) {
          StructureStartOptimizer.directCellQueries.incrementAndGet();
          return bucket == null ? Collections.<Entry>emptyList() : bucket;
        }
        return null;
      }
      // Merges two lists that are each sorted by order into one sorted list. An entry lives in
      // either global or one bucket per cell, never both, so the tie rule never applies.
      if (cellCount == 1L && !global.isEmpty()) {
        List<Entry> bucket = cells.get(cellKey(minChunkX, minChunkZ));
        int localSize = bucket == null ? 0 : bucket.size();
        int combined = localSize + global.size();
        if (combined * 5L < componentCount * 4L) {
          List<Entry> ordered = new ArrayList<Entry>(combined);
          int i = 0, j = 0;
          while (i < localSize || j < global.size()) {
            if (j < global.size() && (i >= localSize || bucket.get(i).order >= global.get(j).order)) {
              ordered.add(global.get(j++));
            } else {
              ordered.add(bucket.get(i++));
            }
          }
          StructureStartOptimizer.mergedCellQueries.incrementAndGet();
          return ordered;
        }
        return null;
      }
      // The BitSet counts a component once even when it spans several queried cells, and global
      // entries are always set.
      BitSet found = new BitSet(sourceSize);
      for (Entry e : global) found.set(e.order);
      for (int cx = minChunkX; cx <= maxChunkX; cx++)
        for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
          List<Entry> bucket = cells.get(cellKey(cx, cz));
          if (bucket != null) for (Entry e : bucket) found.set(e.order);
        }
      // The same rule applies: fall back unless the candidates are under 80% of the components.
      if (found.cardinality() * 5L >= componentCount * 4L) return null;
      // Walking the bit set yields candidates in original list order.
      List<Entry> ordered = new ArrayList<Entry>(found.cardinality());
      for (int i = found.nextSetBit(0); i >= 0; i = found.nextSetBit(i + 1)) ordered.add(all.get(i));
      return ordered;
    }
  }
}
