/*
 * Answers village collision queries: given a piece list and a candidate box, it returns the first
 * piece in list order whose bounding box passes func_78884_a against the candidate, or null.
 * findIntersecting sends disabled, null, too small or too large input to the plain scan. Otherwise
 * it fetches or refreshes a Snapshot from an identity-keyed cache under the cache lock, then tries
 * the snapshot's lazily built chunk grid, and falls back to a binary-searched prefix of the
 * X-sorted entries. Both indexed paths use cached coordinates only to skip pieces and keep the
 * lowest original index among matches, while static counters record what each path tested or
 * skipped.
 */
package com.lanrorex.slo1122.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;

/**
 * Fast, fail-closed exact lookup for village collision tests.
 *
 * <p>For large piece lists, this class keeps one private snapshot per piece
 * list, sorted by minimum X so each query can stop at the first piece whose
 * minimum X lies right of the candidate. Big lists also get a chunk grid for
 * modest query boxes. Queries retain vanilla's first-original-order tie-break
 * and return the same result as a traversal of the original list. Append-only
 * changes update the snapshot; deletions, replacements or mutated bounds force
 * a rebuild. Any runtime failure falls back to the plain scan.</p>
 */
public final class VillageIntersectionOptimizer {
    /**
     * Switches and thresholds are volatile and read on every query, so a change from another
     * thread applies to the next call.
     */
    public static volatile boolean enabled = true;
    public static volatile int minimumComponents = 48;
    public static volatile int maxIndexedComponents = 8192;
    /**
     * Counts every call, including the ones that fall back to the plain scan.
     */
    public static final AtomicLong queries = new AtomicLong();
    public static final AtomicLong indexedQueries = new AtomicLong();
    /**
     * Adds list size minus exact tests for each indexed query, floored at zero.
     */
    public static final AtomicLong avoidedBoundingTests = new AtomicLong();
    public static final AtomicLong rebuilds = new AtomicLong();
    public static final AtomicLong appendUpdates = new AtomicLong();
    /**
     * Counts only pieces dropped by the Y/Z pre-check; X-based skips are not counted here.
     */
    public static final AtomicLong axisRejections = new AtomicLong();
    public static final AtomicLong exactIntersectionChecks = new AtomicLong();
    public static final AtomicLong gridQueries = new AtomicLong();
    public static final AtomicLong gridCandidates = new AtomicLong();

    /** Minimum component count before the chunk grid is used. */
    public static volatile int minimumGridComponents = 1024;

    /** Pieces spanning more chunk cells are kept in a separate list. */
    private static final int MAX_GRID_CELLS_PER_BOX = 64;
    /**
     * Caps the total bucket slots across all pieces; a piece spanning 4 cells uses 4 slots.
     */
    private static final int MAX_GRID_ENTRIES = 65536;
    /**
     * A query box covering more chunk cells than this skips the grid.
     */
    private static final int MAX_QUERY_GRID_CELLS = 16;
    /**
     * Keyed by list identity rather than equals, so two equal lists get separate snapshots and
     * mutating a list does not move its key.
     */
    private static final Map<List<StructureComponent>, Snapshot> CACHE =
            Collections.synchronizedMap(
                    new IdentityHashMap<List<StructureComponent>, Snapshot>());

    private VillageIntersectionOptimizer() {
    }

    /** Drops all cached snapshots; they are rebuilt on demand. */
    public static void clearIndexes() {
        // Cleared under the map's own monitor, the same lock findIntersecting holds while it reads
        // and replaces entries.
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    public static StructureComponent findIntersecting(
            final List<StructureComponent> pieces,
            final StructureBoundingBox candidate) {
        queries.incrementAndGet();
        // Only lists of 48 to 8192 pieces, by default, are indexed; all others use the plain scan.
        if (!enabled || pieces == null || candidate == null ||
                pieces.size() < minimumComponents ||
                pieces.size() > maxIndexedComponents) {
            return vanilla(pieces, candidate);
        }

        try {
            Snapshot snapshot;
            // Lookup, validation and rebuild all run under the cache lock, so two threads never
            // build a snapshot for the same list at once; the scan itself runs outside the lock on
            // the local snapshot reference.
            synchronized (CACHE) {
                snapshot = CACHE.get(pieces);
                // matches costs a full identity and coordinate pass over the list on every query,
                // which is what lets a stale snapshot be detected.
                if (snapshot == null || !snapshot.matches(pieces)) {
                    // An incremental update is tried only when a stale snapshot exists; a null
                    // from appendIfPossible means a full rebuild.
                    Snapshot appended = snapshot == null
                            ? null
                            : snapshot.appendIfPossible(pieces);
                    if (appended != null) {
                        snapshot = appended;
                        appendUpdates.incrementAndGet();
                    } else {
                        snapshot = new Snapshot(pieces);
                        rebuilds.incrementAndGet();
                    }
                    // Crude bound on cache size: once 32 lists are cached, the next insert or
                    // refresh empties the map first, leaving just the new entry.
                    if (CACHE.size() >= 32) {
                        CACHE.clear();
                    }
                    CACHE.put(pieces, snapshot);
                }
            }

            indexedQueries.incrementAndGet();
            // A null result means the grid does not apply to this query or this snapshot.
            GridResult grid = snapshot.gridQuery(candidate);
            if (grid != null) {
                gridQueries.incrementAndGet();
                gridCandidates.addAndGet(grid.visited);
                avoidedBoundingTests.addAndGet(
                        Math.max(0, pieces.size() - grid.tested));
                axisRejections.addAndGet(grid.rejected);
                exactIntersectionChecks.addAndGet(grid.tested);
                return grid.winner;
            }

            // Entries from index end onward have minX greater than the candidate's upper X field,
            // so none of them can overlap in X and the scan stops there.
            int end = snapshot.firstGreaterMinX(candidate.field_78893_d);
            int tested = 0;
            int rejected = 0;
            int bestIndex = Integer.MAX_VALUE;
            StructureComponent winner = null;
            for (int i = 0; i < end; i++) {
                Entry entry = snapshot.sorted[i];
                // Skips entries that come later in the list than the current winner, since the
                // first match in list order must win, and entries lying wholly left of the
                // candidate.
                if (entry.order >= bestIndex ||
                        entry.maxX < candidate.field_78897_a) {
                    continue;
                }
                if (entry.maxZ < candidate.field_78896_c ||
                        entry.minZ > candidate.field_78892_f ||
                        entry.maxY < candidate.field_78895_b ||
                        entry.minY > candidate.field_78894_e) {
                    rejected++;
                    continue;
                }
                tested++;
                // Cached coordinates only pre-filter; the live box's func_78884_a test makes the
                // decision, as the plain scan does.
                if (entry.component.func_74874_b()
                        .func_78884_a(candidate)) {
                    bestIndex = entry.order;
                    winner = entry.component;
                }
            }
            avoidedBoundingTests.addAndGet(Math.max(0, pieces.size() - tested));
            axisRejections.addAndGet(rejected);
            exactIntersectionChecks.addAndGet(tested);
            return winner;
        } catch (RuntimeException ignored) {
            return vanilla(pieces, candidate);
        }
    }

    /**
     * Reference result: the first piece in iteration order whose func_74874_b box passes
     * func_78884_a, or null for a null list.
     */
    private static StructureComponent vanilla(
            final List<StructureComponent> pieces, final StructureBoundingBox box) {
        if (pieces == null) {
            return null;
        }
        for (StructureComponent component : pieces) {
            if (component.func_74874_b().func_78884_a(box)) {
                return component;
            }
        }
        return null;
    }

    private static int chunk(final int coordinate) {
        // floorDiv rounds toward negative infinity, so chunk(-1) is -1 and chunk(-17) is -2, where
        // plain division would give 0 and -1.
        return Math.floorDiv(coordinate, 16);
    }

    private static long key(final int x, final int z) {
        // Packs x into the high 32 bits and z into the low 32; masking z stops sign extension, so
        // key(1, -1) is 0x1FFFFFFFF rather than -1.
        return (((long) x) << 32) | (z & 0xffffffffL);
    }

    private static final class Entry {
        /**
         * Index in the original list, used both as the tie-break in sorting and to pick the
         * earliest match.
         */
        final int order;
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;
        final int minZ;
        final int maxZ;
        final StructureComponent component;

        Entry(final int index, final StructureComponent component,
              final StructureBoundingBox box) {
            this.order = index;
            this.minX = box.field_78897_a;
            this.maxX = box.field_78893_d;
            this.minY = box.field_78895_b;
            this.maxY = box.field_78894_e;
            this.minZ = box.field_78896_c;
            this.maxZ = box.field_78892_f;
            this.component = component;
        }
    }

    /**
     * Carries the winner plus the counts that findIntersecting adds to the statistics.
     */
    private static final class GridResult {
        final StructureComponent winner;
        final int tested;
        final int rejected;
        final int visited;

        GridResult(final StructureComponent winner, final int tested,
                   final int rejected, final int visited) {
            this.winner = winner;
            this.tested = tested;
            this.rejected = rejected;
            this.visited = visited;
        }
    }

    private static final class Snapshot {
        // The originals verify list identity; the coordinates detect bounds
        // mutated after the snapshot was built.
        final StructureComponent[] originals;
        /**
         * Six ints per piece in the layout written by saveCoordinates, so piece i starts at i * 6.
         */
        final int[] coordinates;
        final Entry[] sorted;
        /**
         * Built lazily by prepareGrid under this snapshot's monitor; when grid is null after
         * preparation, huge is null too.
         */
        private Map<Long, List<Entry>> grid;
        private List<Entry> huge;
        private boolean gridPrepared;

        Snapshot(final List<StructureComponent> list) {
            // Copied into an array, so later changes to the list do not alter the snapshot.
            originals = list.toArray(new StructureComponent[0]);
            coordinates = new int[originals.length * 6];
            sorted = new Entry[originals.length];
            for (int i = 0; i < originals.length; i++) {
                StructureBoundingBox box =
                        originals[i].func_74874_b();
                if (box == null) {
                    // Caught by the caller, which falls back to the plain scan.
                    throw new IllegalArgumentException("null bounds");
                }
                // The same box fills both the verification coordinates and the sortable entry.
                saveCoordinates(coordinates, i * 6, box);
                sorted[i] = new Entry(i, originals[i], box);
            }
            // Sorts by minX and breaks ties by list order; appendIfPossible relies on this order
            // when it inserts.
            Arrays.sort(sorted, new Comparator<Entry>() {
                @Override
                public int compare(final Entry a, final Entry b) {
                    int x = Integer.compare(a.minX, b.minX);
                    return x != 0 ? x : Integer.compare(a.order, b.order);
                }
            });
        }

        /**
         * Used by appendIfPossible; grid state starts unprepared, so the new snapshot builds its
         * own grid on demand.
         */
        private Snapshot(final StructureComponent[] originals,
                         final int[] coordinates, final Entry[] sorted) {
            this.originals = originals;
            this.coordinates = coordinates;
            this.sorted = sorted;
        }

        /**
         * Builds a new snapshot for an append-only list update.
         * Components and coordinates are verified in O(N).  New entries are
         * insertion-sorted by X and stable order ties are preserved. Mutations,
         * replacements or removals intentionally fail closed.
         */
        Snapshot appendIfPossible(final List<StructureComponent> list) {
            int oldSize = originals.length;
            int newSize = list.size();
            // Accepts growth of 1 to 8 pieces; a shrink, an equal size (an unchanged size with a
            // mismatch means replacement or mutation) or growth by 9 or more returns null and
            // forces a rebuild.
            if (newSize <= oldSize || newSize - oldSize > 8) {
                return null;
            }
            // Every old position must hold the same object with unchanged coordinates, otherwise
            // the sorted order could be wrong.
            for (int i = 0; i < oldSize; i++) {
                StructureComponent component = list.get(i);
                if (component != originals[i]) {
                    return null;
                }
                StructureBoundingBox box = component.func_74874_b();
                if (box == null ||
                        !coordinatesMatch(coordinates, i * 6, box)) {
                    return null;
                }
            }

            // Copies leave the previous snapshot's arrays untouched, so a query already scanning
            // it sees consistent data.
            StructureComponent[] nextOriginals =
                    Arrays.copyOf(originals, newSize);
            int[] nextCoordinates =
                    Arrays.copyOf(coordinates, newSize * 6);
            // The copy is padded with nulls; identifiedSize marks how much of the prefix is filled
            // and sorted.
            Entry[] nextSorted = Arrays.copyOf(sorted, newSize);
            int identifiedSize = oldSize;
            for (int i = oldSize; i < newSize; i++) {
                StructureComponent component = list.get(i);
                StructureBoundingBox box = component.func_74874_b();
                if (box == null) {
                    return null;
                }
                nextOriginals[i] = component;
                saveCoordinates(nextCoordinates, i * 6, box);

                Entry inserted = new Entry(i, component, box);
                int at = identifiedSize;
                // Shifts right while the predecessor sorts after the new entry. A new order is
                // larger than every existing one, so equal minX stops the shift: with minX [2, 5],
                // a new entry with minX 5 lands after the old 5.
                while (at > 0 &&
                        (nextSorted[at - 1].minX > inserted.minX ||
                                (nextSorted[at - 1].minX == inserted.minX &&
                                        nextSorted[at - 1].order > inserted.order))) {
                    nextSorted[at] = nextSorted[at - 1];
                    at--;
                }
                nextSorted[at] = inserted;
                identifiedSize++;
            }
            return new Snapshot(nextOriginals, nextCoordinates, nextSorted);
        }

        /**
         * Fails on any size change, replaced element or changed coordinate in the list.
         */
        boolean matches(final List<StructureComponent> list) {
            if (originals.length != list.size()) {
                return false;
            }
            for (int i = 0; i < originals.length; i++) {
                StructureComponent component = list.get(i);
                if (originals[i] != component) {
                    return false;
                }
                StructureBoundingBox box = component.func_74874_b();
                if (box == null ||
                        !coordinatesMatch(coordinates, i * 6, box)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns an exact result for a modest query box, or {@code null} when
         * the caller should use the X-sorted scan instead.  Each
         * candidate is exactly filtered on X, Y and Z; multi-cell matches are
         * visited once; the earliest original index wins to match vanilla.
         */
        GridResult gridQuery(final StructureBoundingBox box) {
            // The grid is used only for lists of at least minimumGridComponents pieces and never
            // for boxes inverted in X or Z.
            if (originals.length < minimumGridComponents ||
                    box.field_78893_d < box.field_78897_a ||
                    box.field_78892_f < box.field_78896_c) {
                return null;
            }
            long minChunkX = VillageIntersectionOptimizer.chunk(box.field_78897_a);
            long maxChunkX = VillageIntersectionOptimizer.chunk(box.field_78893_d);
            long minChunkZ = VillageIntersectionOptimizer.chunk(box.field_78896_c);
            long maxChunkZ = VillageIntersectionOptimizer.chunk(box.field_78892_f);
            // For example, X 0 to 31 spans chunks 0 to 1 and Z 5 to 5 spans chunk 0, which gives 2
            // cells.
            long queryCells = (maxChunkX - minChunkX + 1L) *
                    (maxChunkZ - minChunkZ + 1L);
            if (queryCells <= 0 ||
                    queryCells > MAX_QUERY_GRID_CELLS) {
                // Large query boxes use the X-sorted scan instead.
                return null;
            }
            // The grid is built once per snapshot; a thread that arrives later finds gridPrepared
            // set and skips the build.
            synchronized (this) {
                if (!gridPrepared) {
                    prepareGrid();
                }
            }
            // prepareGrid leaves grid null when the entry budget is exceeded, and since
            // gridPrepared stays true, every later call on this snapshot returns null here.
            if (grid == null) {
                return null;
            }

            // A piece that spans several cells sits in several buckets, so multi-cell queries
            // track visited orders; a single-cell query reads one bucket, where each piece appears
            // at most once.
            BitSet seen = queryCells > 1 ? new BitSet(originals.length) : null;
            StructureComponent winner = null;
            int best = Integer.MAX_VALUE;
            int tested = 0;
            int rejected = 0;
            int visited = 0;

            // Oversized pieces are in no bucket, so every grid query checks them directly.
            for (Entry entry : huge) {
                visited++;
                if (seen != null) {
                    seen.set(entry.order);
                }
                if (entry.order >= best ||
                        entry.maxX < box.field_78897_a ||
                        entry.minX > box.field_78893_d) {
                    continue;
                }
                if (entry.maxZ < box.field_78896_c ||
                        entry.minZ > box.field_78892_f ||
                        entry.maxY < box.field_78895_b ||
                        entry.minY > box.field_78894_e) {
                    rejected++;
                    continue;
                }
                tested++;
                if (entry.component.func_74874_b().func_78884_a(box)) {
                    best = entry.order;
                    winner = entry.component;
                }
            }

            for (long cx = minChunkX; cx <= maxChunkX; cx++) {
                for (long cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    // The casts cannot lose bits because chunk values come from int coordinates
                    // divided by 16; keys match the ones prepareGrid built.
                    List<Entry> bucket = grid.get(VillageIntersectionOptimizer.key((int) cx, (int) cz));
                    if (bucket == null) {
                        continue;
                    }
                    for (Entry entry : bucket) {
                        if (seen != null && seen.get(entry.order)) {
                            continue;
                        }
                        if (seen != null) {
                            seen.set(entry.order);
                        }
                        visited++;
                        // Same pre-checks as the sorted scan: a piece later in the list than the
                        // current best, or with no X overlap, is skipped without counting.
                        if (entry.order >= best ||
                                entry.maxX < box.field_78897_a ||
                                entry.minX > box.field_78893_d) {
                            continue;
                        }
                        if (entry.maxZ < box.field_78896_c ||
                                entry.minZ > box.field_78892_f ||
                                entry.maxY < box.field_78895_b ||
                                entry.minY > box.field_78894_e) {
                            rejected++;
                            continue;
                        }
                        tested++;
                        if (entry.component.func_74874_b().func_78884_a(box)) {
                            best = entry.order;
                            winner = entry.component;
                        }
                    }
                }
            }
            return new GridResult(winner, tested, rejected, visited);
        }

        private void prepareGrid() {
            // Set first, so an early return or exception still marks the grid as attempted and it
            // is not rebuilt on every query.
            gridPrepared = true;
            Map<Long, List<Entry>> table =
                    new HashMap<Long, List<Entry>>();
            List<Entry> large = new ArrayList<Entry>();
            int entries = 0;
            for (Entry entry : sorted) {
                long minChunkX = VillageIntersectionOptimizer.chunk(entry.minX);
                long maxChunkX = VillageIntersectionOptimizer.chunk(entry.maxX);
                long minChunkZ = VillageIntersectionOptimizer.chunk(entry.minZ);
                long maxChunkZ = VillageIntersectionOptimizer.chunk(entry.maxZ);
                long cells = (maxChunkX - minChunkX + 1L) *
                        (maxChunkZ - minChunkZ + 1L);
                // Inverted boxes and boxes spanning more than 64 cells, for example 9 by 8 chunks,
                // go to the separate list.
                if (maxChunkX < minChunkX || maxChunkZ < minChunkZ ||
                        cells > MAX_GRID_CELLS_PER_BOX) {
                    large.add(entry);
                    continue;
                }
                // Abandons the whole grid rather than indexing part of the pieces, since a partial
                // grid would miss matches.
                if (entries + cells > MAX_GRID_ENTRIES) {
                    // Keep memory and build cost bounded. The X-sorted
                    // scan remains fully correct.
                    grid = null;
                    huge = null;
                    return;
                }
                entries += cells;
                for (long cx = minChunkX; cx <= maxChunkX; cx++) {
                    for (long cz = minChunkZ; cz <= maxChunkZ; cz++) {
                        long key = VillageIntersectionOptimizer.key((int) cx, (int) cz);
                        List<Entry> bucket = table.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<Entry>(4);
                            table.put(key, bucket);
                        }
                        bucket.add(entry);
                    }
                }
            }
            // Both fields are assigned only after the full build.
            grid = table;
            huge = large;
        }

        /**
         * Upper-bound binary search that returns how many entries have minX at or below the
         * argument: for minX [0, 4, 4, 9] and argument 4 it returns 3.
         */
        int firstGreaterMinX(final int maxX) {
            int lo = 0;
            int hi = sorted.length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (sorted[mid].minX <= maxX) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        /**
         * Writes the six box fields in a fixed order; coordinatesMatch reads the same order.
         */
        private static void saveCoordinates(final int[] out, final int at,
                                            final StructureBoundingBox box) {
            out[at] = box.field_78897_a;
            out[at + 1] = box.field_78895_b;
            out[at + 2] = box.field_78896_c;
            out[at + 3] = box.field_78893_d;
            out[at + 4] = box.field_78894_e;
            out[at + 5] = box.field_78892_f;
        }

        private static boolean coordinatesMatch(final int[] saved, final int at,
                                                final StructureBoundingBox box) {
            return saved[at] == box.field_78897_a &&
                    saved[at + 1] == box.field_78895_b &&
                    saved[at + 2] == box.field_78896_c &&
                    saved[at + 3] == box.field_78893_d &&
                    saved[at + 4] == box.field_78894_e &&
                    saved[at + 5] == box.field_78892_f;
        }
    }
}
