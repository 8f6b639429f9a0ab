// Stand-in for Minecraft 1.12.2's WorldServer, see README.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.gen.ChunkGeneratorOverworld;
import net.minecraft.world.gen.ChunkProviderServer;

public class WorldServer extends World {
    private final MinecraftServer server;

    public WorldServer(MinecraftServer server, long seed) {
        this.server = server;
        chunkProvider = new ChunkProviderServer(this, new ChunkGeneratorOverworld(this, seed));
    }

    public MinecraftServer func_73046_m() { return server; }
}
