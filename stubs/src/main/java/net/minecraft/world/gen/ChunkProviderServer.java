// Stand-in for Minecraft 1.12.2's ChunkProviderServer, see README: a missing chunk is generated,
// populated, then handed to Forge's world generators.
package net.minecraft.world.gen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraftforge.fml.common.registry.GameRegistry;

public class ChunkProviderServer implements IChunkProvider {
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<Long, Chunk>();
    private final World world;
    private final IChunkGenerator generator;

    public ChunkProviderServer(World world, IChunkGenerator generator) { this.world = world; this.generator = generator; }

    static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    @Override public boolean func_191062_e(int x, int z) { return chunks.containsKey(key(x, z)); }

    @Override public Chunk provideChunk(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        if (chunk != null) return chunk;
        chunk = generator.func_185932_a(x, z);
        chunks.put(key(x, z), chunk);
        // Populates at once, unlike vanilla, which waits until the chunks to the east, south and
        // southeast exist.
        generator.func_73153_a(x, z);
        GameRegistry.generateWorld(x, z, world, generator, this);
        return chunk;
    }
}
