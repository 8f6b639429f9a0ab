// Stand-in for Minecraft 1.12.2's World, see README.
package net.minecraft.world;

import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public abstract class World {
    public final WorldProvider field_73011_w = new WorldProvider();
    protected IChunkProvider chunkProvider;

    public IChunkProvider func_72863_F() { return chunkProvider; }
    public Chunk func_72964_e(int chunkX, int chunkZ) { return chunkProvider.provideChunk(chunkX, chunkZ); }
}
