// Stand-in for Minecraft 1.12.2's IChunkGenerator, see README.
package net.minecraft.world.gen;

import net.minecraft.world.chunk.Chunk;

public interface IChunkGenerator {
    Chunk func_185932_a(int x, int z);
    void func_73153_a(int x, int z);
}
