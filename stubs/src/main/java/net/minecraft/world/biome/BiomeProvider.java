// Stand-in for Minecraft 1.12.2's BiomeProvider, see README: keeps the shape of vanilla's
// getBiomesForGeneration, a biome computed from the coordinates and the seed.
package net.minecraft.world.biome;

import net.minecraft.world.gen.layer.IntCache;

public class BiomeProvider {
    private final long seed;

    public BiomeProvider(long seed) { this.seed = seed; }

    public Biome[] func_76937_a(Biome[] biomes, int x, int z, int width, int height) {
        IntCache.func_76446_a();
        if (biomes == null || biomes.length < width * height) biomes = new Biome[width * height];
        for (int i = 0; i < width * height; i++) {
            long hash = seed ^ ((x + i % width) >> 3) * 341873128712L ^ ((z + i / width) >> 3) * 132897987541L;
            biomes[i] = Biome.BIOMES[(int) Math.floorMod(hash ^ (hash >>> 29), (long) Biome.BIOMES.length)];
        }
        return biomes;
    }
}
