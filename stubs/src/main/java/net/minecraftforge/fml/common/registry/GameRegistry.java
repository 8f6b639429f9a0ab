// Stand-in for Forge 1.12.2's GameRegistry, see README: generateWorld keeps Forge's interface call
// to each registered IWorldGenerator.
package net.minecraftforge.fml.common.registry;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.fml.common.IWorldGenerator;

public class GameRegistry {
    private static final List<IWorldGenerator> GENERATORS = new CopyOnWriteArrayList<IWorldGenerator>();

    /**
     * Ignores the weight; generators run in registration order, whereas Forge sorts them by
     * weight.
     */
    public static void registerWorldGenerator(IWorldGenerator generator, int modGenerationWeight) {
        GENERATORS.add(generator);
    }

    public static void generateWorld(int chunkX, int chunkZ, World world, IChunkGenerator chunkGenerator, IChunkProvider chunkProvider) {
        Random random = new Random(chunkX * 341873128712L + chunkZ * 132897987541L);
        for (IWorldGenerator generator : GENERATORS) {
            generator.generate(random, chunkX, chunkZ, world, chunkGenerator, chunkProvider);
        }
    }
}
