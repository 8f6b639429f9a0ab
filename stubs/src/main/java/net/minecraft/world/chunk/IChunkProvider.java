// Stand-in for Minecraft 1.12.2's IChunkProvider, see README.
package net.minecraft.world.chunk;

public interface IChunkProvider {
    Chunk provideChunk(int x, int z);
    boolean func_191062_e(int x, int z);
}
