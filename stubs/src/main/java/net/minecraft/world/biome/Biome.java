// Stand-in for Minecraft 1.12.2's Biome, see README: a few named biomes.
package net.minecraft.world.biome;

public class Biome {
    public static final Biome[] BIOMES = {new Biome("Plains"), new Biome("Forest"), new Biome("Desert"), new Biome("Ocean")};
    private final String name;

    private Biome(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
