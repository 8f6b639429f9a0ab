// Stand-in for Minecraft 1.12.2's ChunkGeneratorOverworld with its village map, see README:
// samples biomes as vanilla does, records the village starts near each chunk, and populates a
// chunk by generating the starts that meet it between PopulateChunkEvent.Pre and Post.
package net.minecraft.world.gen;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraft.world.gen.structure.StructureStart;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;

public class ChunkGeneratorOverworld implements IChunkGenerator {
    private static final int REGION = 16;
    private final World world;
    private final long seed;
    private final BiomeProvider biomeProvider;
    private final Map<Long, StructureStart> villages = new ConcurrentHashMap<Long, StructureStart>();

    public ChunkGeneratorOverworld(World world, long seed) {
        this.world = world;
        this.seed = seed;
        biomeProvider = new BiomeProvider(seed);
    }

    @Override public Chunk func_185932_a(int x, int z) {
        // Only samples biomes and returns an empty chunk, unlike vanilla, which fills in terrain
        // blocks here.
        biomeProvider.func_76937_a(null, x * 4 - 2, z * 4 - 2, 10, 10);
        for (int rx = Math.floorDiv(x, REGION) - 1; rx <= Math.floorDiv(x, REGION) + 1; rx++)
            for (int rz = Math.floorDiv(z, REGION) - 1; rz <= Math.floorDiv(z, REGION) + 1; rz++)
                villages.computeIfAbsent(ChunkProviderServer.key(rx, rz), key -> village((int) (key >> 32), (int) (long) key));
        return new Chunk(x, z);
    }

    @Override public void func_73153_a(int x, int z) {
        MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Pre());
        Random random = new Random(seed ^ (x * 341873128712L + z * 132897987541L));
        StructureBoundingBox box = new StructureBoundingBox(x * 16 + 8, 0, z * 16 + 8, x * 16 + 23, 255, z * 16 + 23);
        for (StructureStart start : villages.values())
            if (start.boundingBox.func_78884_a(box)) start.func_75068_a(world, random, box);
        MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Post());
    }

    /** A village in a region of chunks: spawn's region has it at chunk 0,0, the others where the seed puts it. */
    private StructureStart village(int regionX, int regionZ) {
        Random random = new Random(seed ^ (regionX * 341873128712L + regionZ * 132897987541L));
        // Every 16-chunk region gets a village, spawn's at chunk 0,0 and others offset 0 to 7
        // chunks, unlike vanilla, which uses 32-chunk regions and drops starts in biomes that
        // don't allow villages.
        int x = regionX == 0 && regionZ == 0 ? 8 : (regionX * REGION + random.nextInt(REGION / 2)) * 16 + 8;
        int z = regionX == 0 && regionZ == 0 ? 8 : (regionZ * REGION + random.nextInt(REGION / 2)) * 16 + 8;
        StructureStart start = new StructureStart();
        List<StructureComponent> pieces = start.func_186161_c();
        pieces.add(new StructureComponent(new StructureBoundingBox(x - 3, 64, z - 3, x + 3, 70, z + 3)));
        for (int tries = 0; pieces.size() < 64 && tries < 4096; tries++) {
            StructureBoundingBox from = pieces.get(random.nextInt(pieces.size())).func_74874_b();
            int width = 3 + random.nextInt(8), depth = 3 + random.nextInt(8), side = random.nextInt(4);
            int minX = side == 0 ? from.field_78893_d + 1 : side == 1 ? from.field_78897_a - width : from.field_78897_a;
            int minZ = side == 2 ? from.field_78892_f + 1 : side == 3 ? from.field_78896_c - depth : from.field_78896_c;
            StructureBoundingBox box = new StructureBoundingBox(minX, 64, minZ, minX + width - 1, 64 + random.nextInt(8), minZ + depth - 1);
            if (StructureComponent.func_74883_a(pieces, box) == null) pieces.add(new StructureComponent(box));
        }
        start.boundingBox = new StructureBoundingBox(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (StructureComponent piece : pieces) start.boundingBox.expandTo(piece.func_74874_b());
        return start;
    }
}
