/*
 * Runs each optimizer and its plain counterpart on the same seeded random input and requires
 * identical answers, then checks the counters that show which path an answer took.
 * StructureStartOptimizer is compared against func_75068_a and VillageIntersectionOptimizer
 * against func_74883_a. The biome and template caches are checked for their size limits, bypasses
 * and copies. Tests that lower a static limit put the usual value back in finally, since every
 * caller shares the limits.
 */
package com.lanrorex.slo1122.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraft.world.gen.structure.StructureStart;

import org.junit.Test;

/** The optimizers against the plain vanilla loops of the (unpatched) stand-in classes, on seeded random layouts. */
public class OptimizerRulesTest {
    /**
     * Records, in call order, each piece whose func_74875_a runs; generateBoth clears it before
     * each side.
     */
    private static final List<StructureComponent> GENERATED = new ArrayList<StructureComponent>();

    /**
     * Corner x and z lie in [0, span) and y in 60..69, extending up to size-1 along x and z and up
     * to 7 along y; for span 256 and size 24 a box can reach x 278.
     */
    private static StructureBoundingBox box(Random random, int span, int size) {
        int x = random.nextInt(span), y = 60 + random.nextInt(10), z = random.nextInt(span);
        return new StructureBoundingBox(x, y, z, x + random.nextInt(size), y + random.nextInt(8), z + random.nextInt(size));
    }

    private static StructureComponent piece(StructureBoundingBox box, boolean generates) {
        return new StructureComponent(box) {
            // Logs the call before returning the fixed flag, so a piece is recorded whether or not
            // it generates.
            @Override public boolean func_74875_a(World world, Random random, StructureBoundingBox area) {
                GENERATED.add(this);
                return generates;
            }
        };
    }

    /** Generates both starts over the same area: the same pieces generated, in order, and the same left. */
    private static void generateBoth(StructureStart indexed, StructureStart vanilla, StructureBoundingBox area) {
        GENERATED.clear();
        // Vanilla runs first, and its log is copied before being cleared for the indexed run.
        vanilla.func_75068_a(null, null, area);
        List<StructureComponent> expected = new ArrayList<StructureComponent>(GENERATED);
        GENERATED.clear();
        StructureStartOptimizer.generateStructure(indexed, null, null, area);
        assertEquals(expected, GENERATED);
        // Both lists must end with the same pieces, so the indexed path has to drop exactly what
        // vanilla drops.
        assertEquals(vanilla.func_186161_c(), indexed.func_186161_c());
    }

    @Test public void structureStartIndexMatchesTheVanillaLoop() {
        Random random = new Random(42);
        // Even rounds use boxes up to 24 wide, odd rounds up to 300 so one piece spans many
        // chunks; about one piece in four returns false.
        for (int round = 0; round < 30; round++) {
            StructureStart indexed = new StructureStart(), vanilla = new StructureStart();
            // Both starts get the same piece objects in the same order, 40 to 239 of them.
            for (int i = 40 + random.nextInt(200); i > 0; i--) {
                StructureComponent piece = piece(box(random, 256, round % 2 == 0 ? 24 : 300), random.nextInt(4) != 0);
                indexed.func_186161_c().add(piece);
                vanilla.func_186161_c().add(piece);
            }
            for (int area = 0; area < 6; area++) {
                // Areas are chunk-aligned and full-height, 1 to 3 chunks along x and one along z;
                // for x = 32 and chunks = 2 the area runs 32..63. Later areas see the lists as
                // earlier areas left them.
                int x = random.nextInt(16) * 16, z = random.nextInt(16) * 16, chunks = 1 + random.nextInt(3);
                generateBoth(indexed, vanilla, new StructureBoundingBox(x, 0, z, x + 16 * chunks - 1, 255, z + 15));
            }
        }
    }

    @Test public void indexIsRebuiltAfterTheListOrABoxChangesAndDuplicatesFallBack() {
        Random random = new Random(5);
        StructureStart indexed = new StructureStart(), vanilla = new StructureStart();
        for (int i = 0; i < 64; i++) {
            StructureComponent piece = piece(box(random, 128, 16), true);
            indexed.func_186161_c().add(piece);
            vanilla.func_186161_c().add(piece);
        }
        StructureBoundingBox area = new StructureBoundingBox(32, 0, 32, 47, 255, 47);
        generateBoth(indexed, vanilla, area);
        // Taken after the first run, so each later change can be checked to cost exactly one
        // rebuild.
        long rebuilds = StructureStartOptimizer.mutationRebuilds.get();
        StructureComponent added = piece(new StructureBoundingBox(40, 64, 40, 41, 65, 41), true);
        indexed.func_186161_c().add(added);
        vanilla.func_186161_c().add(added);
        generateBoth(indexed, vanilla, area);
        assertEquals(rebuilds + 1, StructureStartOptimizer.mutationRebuilds.get());
        StructureBoundingBox moved = indexed.func_186161_c().get(0).func_74874_b();
        // Editing piece 0's box fields in place, without touching the list, must still be noticed
        // and cost a rebuild.
        moved.field_78897_a = 33; moved.field_78893_d = 34; moved.field_78896_c = 33; moved.field_78892_f = 34;
        generateBoth(indexed, vanilla, area);
        assertEquals(rebuilds + 2, StructureStartOptimizer.mutationRebuilds.get());
        long fallbacks = StructureStartOptimizer.fallbacks.get();
        // A piece listed twice sends the optimizer down its fallback path once, while the result
        // still matches vanilla.
        indexed.func_186161_c().add(indexed.func_186161_c().get(1));
        vanilla.func_186161_c().add(vanilla.func_186161_c().get(1));
        generateBoth(indexed, vanilla, area);
        assertEquals(fallbacks + 1, StructureStartOptimizer.fallbacks.get());
    }

    private static void sameAsVanillaScan(List<StructureComponent> pieces, Random random) {
        // 300 random queries must each return the very same object as the plain scan, or null in
        // both.
        for (int i = 0; i < 300; i++) {
            StructureBoundingBox query = box(random, 400, 40);
            assertSame(StructureComponent.func_74883_a(pieces, query), VillageIntersectionOptimizer.findIntersecting(pieces, query));
        }
    }

    @Test public void villageIndexAnswersAsTheVanillaScanOnBothPaths() {
        try {
            // Integer.MAX_VALUE keeps the grid unused, while 48 puts these 300-plus pieces on the
            // grid path; the seed also follows gridFrom.
            for (int gridFrom : new int[] {Integer.MAX_VALUE, 48}) {
                VillageIntersectionOptimizer.minimumGridComponents = gridFrom;
                Random random = new Random(gridFrom);
                List<StructureComponent> pieces = new ArrayList<StructureComponent>();
                // Every 50th piece extends up to 199 blocks, so some pieces span many grid cells.
                for (int i = 0; i < 300; i++) pieces.add(new StructureComponent(box(random, 400, i % 50 == 49 ? 200 : 20)));
                long grid = VillageIntersectionOptimizer.gridQueries.get();
                long appended = VillageIntersectionOptimizer.appendUpdates.get(), rebuilds = VillageIntersectionOptimizer.rebuilds.get();
                sameAsVanillaScan(pieces, random);
                // Five appended pieces must be absorbed as a single append update.
                for (int i = 0; i < 5; i++) pieces.add(new StructureComponent(box(random, 400, 20)));
                sameAsVanillaScan(pieces, random);
                assertEquals(appended + 1, VillageIntersectionOptimizer.appendUpdates.get());
                // Moving piece 7 in place must force a rebuild; two rebuilds are expected over the
                // whole pass.
                pieces.get(7).func_74874_b().field_78897_a -= 30;
                sameAsVanillaScan(pieces, random);
                assertEquals(rebuilds + 2, VillageIntersectionOptimizer.rebuilds.get());
                // The grid counter moves only in the pass with gridFrom 48.
                assertEquals(gridFrom == 48, VillageIntersectionOptimizer.gridQueries.get() > grid);
            }
        } finally {
            VillageIntersectionOptimizer.minimumGridComponents = 1024;
        }
    }

    @Test public void biomeCacheIsBoundedPerProviderAndBypassesOtherAreasAndProviders() {
        BiomeSampleCache.maximumEntriesPerProvider = 4;
        try {
            BiomeProvider provider = new BiomeProvider(1L);
            Biome[] sample = provider.func_76937_a(null, 0, 0, 4, 4);
            // Records the same sample at x = 0..4; with room for four, x = 0 is evicted and x = 4
            // is still served.
            for (int x = 0; x < 5; x++) BiomeSampleCache.record(sample, provider, x, 0, 4, 4);
            assertNull(BiomeSampleCache.lookup(provider, null, 0, 0, 4, 4));
            assertArrayEquals(sample, BiomeSampleCache.lookup(provider, null, 4, 0, 4, 4));
            long bypasses = BiomeSampleCache.bypasses.get();
            // A 2x2 and a 17x16 request, and a lookup through a subclass of BiomeProvider, are
            // each counted as a bypass.
            assertNull(BiomeSampleCache.lookup(provider, null, 0, 0, 2, 2));
            assertNull(BiomeSampleCache.lookup(provider, null, 0, 0, 17, 16));
            assertNull(BiomeSampleCache.lookup(new BiomeProvider(1L) { }, null, 4, 0, 4, 4));
            assertEquals(bypasses + 3, BiomeSampleCache.bypasses.get());
        } finally {
            BiomeSampleCache.maximumEntriesPerProvider = 64;
        }
    }

    @Test public void customTemplatesAreHandedOutAsCopiesFromABoundedCache() {
        // Room for two templates, so loading b and c below pushes a out.
        CustomStructureAPI.maximumCachedTemplates = 2;
        try {
            NBTTagCompound parsed = new NBTTagCompound();
            parsed.func_74778_a("author", "a");
            // The first load returns the parsed object itself, but the cached entry is its own
            // copy, so the change to parsed right after does not reach it.
            assertSame(parsed, CustomStructureAPI.loadReadOnlyTemplate("a", () -> parsed));
            parsed.func_74778_a("author", "changed");
            // A cached name never calls the parser again; this parser throws if called.
            NBTTagCompound copy = CustomStructureAPI.loadReadOnlyTemplate("a", () -> { throw new AssertionError("parsed again"); });
            assertEquals("a", copy.func_74779_i("author"));
            copy.func_74778_a("author", "changed");
            // Changing a handed-out copy leaves the cached one intact.
            assertEquals("a", CustomStructureAPI.loadReadOnlyTemplate("a", NBTTagCompound::new).func_74779_i("author"));
            CustomStructureAPI.loadReadOnlyTemplate("b", NBTTagCompound::new);
            CustomStructureAPI.loadReadOnlyTemplate("c", NBTTagCompound::new);
            assertEquals(2, CustomStructureAPI.cachedTemplateCount());
            // a was evicted, so its parser runs again and its result is returned as is.
            assertSame(parsed, CustomStructureAPI.loadReadOnlyTemplate("a", () -> parsed));
            CustomStructureAPI.invalidateTemplate("a");
            assertEquals(1, CustomStructureAPI.cachedTemplateCount());
        } finally {
            CustomStructureAPI.maximumCachedTemplates = 64;
            CustomStructureAPI.clearTemplateCache();
        }
    }

    @Test public void firstConflictNamesTheFirstIntersectingIndex() {
        List<StructureBoundingBox> boxes = Arrays.asList(new StructureBoundingBox(0, 0, 0, 5, 5, 5), null,
                new StructureBoundingBox(10, 0, 10, 20, 5, 20), new StructureBoundingBox(15, 0, 15, 30, 5, 30));
        // Index 2 is returned though index 3 also contains the query, and the null at index 1 is
        // passed over.
        assertEquals(2, CustomStructureAPI.firstConflict(boxes, new StructureBoundingBox(16, 1, 16, 17, 1, 17)));
        // At y 9 the query lies above every box, which reach only y 5.
        assertEquals(-1, CustomStructureAPI.firstConflict(boxes, new StructureBoundingBox(16, 9, 16, 17, 9, 17)));
        assertEquals(-1, CustomStructureAPI.firstConflict(null, boxes.get(0)));
    }

    @Test(expected = IllegalArgumentException.class) public void templateCacheRefusesANullKey() {
        CustomStructureAPI.loadReadOnlyTemplate(null, NBTTagCompound::new);
    }
}
