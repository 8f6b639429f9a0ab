/*
 * Calls each transformed game method the usual way and checks the game's own result, then checks
 * that the matching helper's counters moved. InLauncher loads the class through the transforming
 * class loader, so these calls reach the helpers without the tests naming them. Static switches
 * such as TemplateNbtMetrics.enabled are turned on inside the test that needs them.
 */
package com.lanrorex.slo1122.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.lanrorex.slo1122.InLauncher;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkGeneratorOverworld;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraft.world.gen.structure.StructureStart;
import net.minecraft.world.gen.structure.template.Template;
import net.minecraftforge.fml.common.IWorldGenerator;
import net.minecraftforge.fml.common.registry.GameRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Each patched game method, loaded through the stand-in LaunchClassLoader: vanilla's result, and its helper saw the call. */
@RunWith(InLauncher.class)
public class TransformerTest {
    /**
     * Pieces span x to x + 7 at y 64..70 and z 0..7, and generate returns the given flag.
     */
    static StructureComponent piece(int x, boolean generates) {
        return new StructureComponent(new StructureBoundingBox(x, 64, 0, x + 7, 70, 7)) {
            @Override public boolean func_74875_a(World world, Random random, StructureBoundingBox box) { return generates; }
        };
    }

    @Test public void structureStartGoesThroughTheComponentIndex() {
        StructureStart start = new StructureStart();
        // One piece every 16 blocks, and only piece 1 fails.
        for (int i = 0; i < 40; i++) start.func_186161_c().add(piece(i * 16, i != 1));
        StructureComponent failing = start.func_186161_c().get(1);
        long queries = StructureStartOptimizer.queries.get(), hits = StructureStartOptimizer.indexHits.get();
        // The area x 0..47 covers pieces 0 to 2; the failing one is removed, leaving 39, and the
        // call counts as one query answered from the index.
        start.func_75068_a(null, new Random(1), new StructureBoundingBox(0, 0, 0, 47, 255, 15));
        assertEquals(39, start.func_186161_c().size());
        assertFalse(start.func_186161_c().contains(failing));
        assertEquals(queries + 1, StructureStartOptimizer.queries.get());
        assertEquals(hits + 1, StructureStartOptimizer.indexHits.get());
    }

    @Test public void findIntersectingGoesThroughTheVillageIndex() {
        List<StructureComponent> pieces = new ArrayList<StructureComponent>();
        // Sixty pieces every 10 blocks, each covering x to x + 7, leave 2-block gaps such as
        // 38..39.
        for (int i = 0; i < 60; i++) pieces.add(piece(i * 10, true));
        long queries = VillageIntersectionOptimizer.queries.get(), indexed = VillageIntersectionOptimizer.indexedQueries.get();
        // x 35..36 lies inside piece 3 at 30..37 and x 38..39 in the gap after it; both queries
        // take the indexed path.
        assertSame(pieces.get(3), StructureComponent.func_74883_a(pieces, new StructureBoundingBox(35, 64, 0, 36, 64, 0)));
        assertNull(StructureComponent.func_74883_a(pieces, new StructureBoundingBox(38, 64, 0, 39, 64, 0)));
        assertEquals(queries + 2, VillageIntersectionOptimizer.queries.get());
        assertEquals(indexed + 2, VillageIntersectionOptimizer.indexedQueries.get());
    }

    @Test public void repeatedBiomeSamplesAreServedAsEqualCopies() {
        BiomeProvider provider = new BiomeProvider(7L);
        long misses = BiomeSampleCache.misses.get(), hits = BiomeSampleCache.hits.get();
        Biome[] first = provider.func_76937_a(null, 16, 32, 10, 10);
        Biome[] second = provider.func_76937_a(null, 16, 32, 10, 10);
        // The second call is served from the cache as a new array equal to the first: one miss,
        // then one hit.
        assertNotSame(first, second);
        assertArrayEquals(first, second);
        assertEquals(misses + 1, BiomeSampleCache.misses.get());
        assertEquals(hits + 1, BiomeSampleCache.hits.get());
    }

    @Test public void overworldTerrainAndPopulationAreTimed() {
        ChunkGeneratorOverworld generator = new ChunkGeneratorOverworld(null, 1L);
        // The chunk at 3,4 still reports x 3, and the timing helper counts one terrain call and
        // one populate call.
        assertEquals(3, generator.func_185932_a(3, 4).x);
        generator.func_73153_a(3, 4);
        assertEquals(1, TerrainTiming.terrainCalls.get());
        assertEquals(1, TerrainTiming.populateCalls.get());
    }

    @Test public void templateNbtIsCountedWhenEnabled() {
        // Counting must be on first; the author survives the read through func_186256_a and the
        // write through func_189552_a, one of each.
        TemplateNbtMetrics.enabled = true;
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74778_a("author", "lanrorex");
        Template template = new Template();
        template.func_186256_a(nbt);
        assertEquals("lanrorex", template.func_189552_a(new NBTTagCompound()).func_74779_i("author"));
        assertEquals(1, TemplateNbtMetrics.reads.get());
        assertEquals(1, TemplateNbtMetrics.writes.get());
    }

    public static class CountingGenerator implements IWorldGenerator {
        int calls;
        /**
         * Counts its calls so the test can tell it ran exactly once under the profiler.
         */
        @Override public void generate(Random random, int x, int z, World world, IChunkGenerator generator, IChunkProvider provider) { calls++; }
    }

    @Test public void forgeGeneratorsAreProfiledWhenEnabled() {
        ForgeGeneratorProfiler.enabled = true;
        CountingGenerator generator = new CountingGenerator();
        GameRegistry.registerWorldGenerator(generator, 0);
        // One generateWorld call reaches the registered generator once, and the profiler's top
        // list must lead with this class at calls=1.
        GameRegistry.generateWorld(1, 2, null, null, null);
        assertEquals(1, generator.calls);
        assertTrue(ForgeGeneratorProfiler.top(8).get(0).startsWith(CountingGenerator.class.getName() + " calls=1 "));
    }
}
