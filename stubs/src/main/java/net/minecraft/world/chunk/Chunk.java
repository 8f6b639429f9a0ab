// Stand-in for Minecraft 1.12.2's Chunk, see README: holds no blocks.
package net.minecraft.world.chunk;

public class Chunk {
    public final int x, z;

    public Chunk(int x, int z) { this.x = x; this.z = z; }
}
