// Stand-in for Minecraft 1.12.2's Biome, see README: a few biomes to choose from.
package net.minecraft.world.biome;

public class Biome {
    public static final Biome[] BIOMES = {new Biome(), new Biome(), new Biome(), new Biome()};
}
