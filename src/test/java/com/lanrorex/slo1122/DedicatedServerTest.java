/*
 * Boots the mod once for the whole class on a server built in start, with a config file written
 * first. It then drives the mod only through typed commands, server ticks and events posted on the
 * Forge bus, and reads every result back as the text the commands answer. The server, the mod's
 * static settings and its counters are shared by all tests. A test that changes a static setting
 * therefore restores it in a finally block and stops any pregen run it started.
 */
package com.lanrorex.slo1122;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.lanrorex.slo1122.core.ForgeGeneratorProfiler;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;
import net.minecraftforge.fml.common.IWorldGenerator;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.registry.GameRegistry;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The mod on the dedicated server as the host joins it: preInit, serverStarting, typed commands, ticks on the event bus. */
@RunWith(InLauncher.class)
public class DedicatedServerTest {
    private static File config;
    private static MinecraftServer server;
    /**
     * Holds the messages sent to SENDER; run clears it before each command, so it holds one answer
     * at a time.
     */
    private static final List<String> said = new ArrayList<String>();
    /**
     * Answers as a command source at block 0,0,0 of the overworld; its world call reads server, so
     * it only works once start has run.
     */
    private static final ICommandSender SENDER = new ICommandSender() {
        @Override public void func_145747_a(ITextComponent component) { said.add(component.func_150260_c()); }
        @Override public BlockPos func_180425_c() { return new BlockPos(0, 0, 0); }
        @Override public World func_130014_f_() { return server.getOverworld(); }
    };

    /**
     * The config must exist before preInit reads it, and serverStarting needs the server built
     * first; the file turns generator measuring on and asks 99999 for logSlowTicksAboveMs.
     */
    @BeforeClass public static void start() throws Exception {
        File folder = Files.createTempDirectory("slo-config").toFile();
        config = new File(folder, StructureLayoutOptimizer1122.MODID + ".cfg");
        Files.write(config.toPath(), "diagnostics {\n    B:measureForgeCustomGenerators=true\n    I:logSlowTicksAboveMs=99999\n}\n".getBytes(StandardCharsets.UTF_8));
        StructureLayoutOptimizer1122 mod = new StructureLayoutOptimizer1122();
        mod.preInit(new FMLPreInitializationEvent(Side.SERVER, folder));
        server = new MinecraftServer();
        mod.serverStarting(new FMLServerStartingEvent(server));
    }

    /**
     * Joins every line the command sent with newlines, so multi-line answers such as slostats can
     * be matched as one string; an empty result means the command said nothing.
     */
    private static String run(String line) {
        said.clear();
        server.execute(SENDER, line);
        return String.join("\n", said);
    }

    private static String status() { return run("slopregen status"); }

    private static void tick(int ticks) { for (int i = 0; i < ticks; i++) server.tick(); }

    @Test public void configIsReadBackAndWrittenWithEveryEntry() throws Exception {
        // The 99999 written for logSlowTicksAboveMs is expected to come back as 5000 in
        // printSpikeThresholdMs.
        assertTrue(ForgeGeneratorProfiler.enabled);
        assertEquals(5000, TickHealth.printSpikeThresholdMs);
        String written = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Entries absent from the file, such as pregenMaxChunksPerTick here, are written back with
        // their comment, range and default.
        assertTrue(written.contains("    # Max attempted chunks per server tick when /slopregen runs. [range: 1 ~ 8, default: 1]\n    I:pregenMaxChunksPerTick=1\n"));
        assertTrue(written.contains("B:measureForgeCustomGenerators=true"));
        // Splitting on the indented B: or I: prefix gives one more piece than there are matches,
        // so 29 pieces mean 28 entries.
        assertEquals(28, written.split("\n    [BI]:").length - 1);
    }

    /**
     * Does nothing, so that only its class name in the slostats mods report is tested.
     */
    public static class NamedGenerator implements IWorldGenerator {
        @Override public void generate(Random random, int x, int z, World world, IChunkGenerator generator, IChunkProvider provider) { }
    }

    @Test public void slostatsAndItsArguments() {
        String stats = run("slostats");
        // Every counter matched with [1-9] must already be above zero before the reset below.
        assertTrue(stats, stats.matches("(?s)SLO v1\\.7\\.1 \\| population chunks=[1-9].*\nStructureStart queries=[1-9].*"
                + "\nVillage layout queries=[1-9].*\nOverworld terrain chunks=[1-9].*\n.*\nSLO tick.*\nBiome sample cache lookups=[1-9].*\nTemplate NBT reads=.*"));
        assertEquals("SLO diagnostic counters reset (cached indexes retained)", run("slostats reset"));
        assertTrue(run("slostats").startsWith("SLO v1.7.1 | population chunks=0 "));
        assertTrue(run("slostats spikes").endsWith("No server ticks >=200ms recorded since last reset."));
        assertTrue(run("slostats compat").startsWith("SLO compatibility overview (detection only, not certification):"));
        // With the profiler on, registering this generator and then calling func_72964_e(100, 100)
        // is expected to record exactly one call.
        GameRegistry.registerWorldGenerator(new NamedGenerator(), 0);
        server.getOverworld().func_72964_e(100, 100);
        assertTrue(run("slostats mods").contains("\n" + NamedGenerator.class.getName() + " calls=1 "));
    }

    @Test public void slopregenRunsFromQueueToFinishedAndAnswersBadInput() {
        // Radius 2 gives a square of 2*2+1 = 5 chunks a side, so 25 candidates.
        assertTrue(run("slopregen 2 0 0").startsWith("SLO pregen queued 25 candidate chunks in dim 0 around chunk 0,0."));
        // Ticks one at a time until finished, but gives up after 500 ticks so a stalled run fails
        // the assertion instead of hanging.
        for (int i = 0; i < 500 && !status().contains("finished"); i++) tick(1);
        assertTrue(status(), status().startsWith("SLO pregen finished dim=0 centerChunk=0,0 attempted=25/25 newlyGenerated=16 alreadyGenerated=9 failures=0"));
        run("slopregen 2 -40 -40");
        // Pausing right after queuing means the three ticks below attempt nothing, which resume
        // shows as attempted=0/25.
        assertTrue(run("slopregen pause").startsWith("SLO pregen paused"));
        tick(3);
        assertTrue(run("slopregen resume").startsWith("SLO pregen active dim=0 centerChunk=-40,-40 attempted=0/25"));
        assertTrue(run("slopregen stop").startsWith("SLO pregen stopped"));
        assertTrue(status().startsWith("SLO pregen stopped"));
        String usage = "/slopregen <radius 1-24> [centerChunkX centerChunkZ] | status | stop | pause | resume";
        assertEquals(usage, run("slopregen 1 2 3 4"));
        assertEquals(usage, run("slopregen x"));
        assertEquals("Radius must be between 1 and 24 chunks.", run("slopregen 0"));
        assertEquals("Center chunk is too close to the world boundary.", run("slopregen 1 2000000 0"));
    }

    @Test public void slopregenSkipsSlowTicksAndActivePlayers() throws Exception {
        // Saved so the finally block can restore the shared statics.
        int idle = TerrainPregenerator.playerIdleTicks, budget = TerrainPregenerator.budgetMsPerTick;
        EntityPlayerMP player = new EntityPlayerMP(server.getOverworld());
        try {
            // Two idle ticks and a 50 ms budget; radius 3 queues 7*7 = 49 chunks.
            TerrainPregenerator.playerIdleTicks = 2;
            TerrainPregenerator.budgetMsPerTick = 50;
            run("slopregen 3 40 40");
            // A START/END pair around a sleep longer than maxTickWorkMs makes one slow tick, which
            // pregen skips without attempting a chunk.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            Thread.sleep(TerrainPregenerator.maxTickWorkMs + 5);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            assertTrue(status().contains(" attempted=0/49 newlyGenerated=0 alreadyGenerated=0 failures=0 slowTickSkips=1 activitySkips=0 "));
            // Once a player is listed, the first two ticks are activity skips, and only the third,
            // after playerIdleTicks = 2 quiet ticks, attempts a chunk.
            server.func_184103_al().func_181057_v().add(player);
            tick(2);
            assertTrue(status().contains(" attempted=0/49 ") && status().contains(" activitySkips=2 "));
            tick(1);
            assertTrue(status().contains(" attempted=1/49 "));
            // Hurting the player restarts the idle count, so the next tick is skipped again.
            MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(player));
            tick(1);
            assertTrue(status().contains(" attempted=1/49 ") && status().contains(" activitySkips=3 "));
            // Shifting field_70165_t by 1 also counts as activity and costs one more skip.
            player.field_70165_t += 1;
            tick(1);
            assertTrue(status().contains(" attempted=1/49 ") && status().contains(" activitySkips=4 "));
        } finally {
            server.func_184103_al().func_181057_v().remove(player);
            TerrainPregenerator.playerIdleTicks = idle;
            TerrainPregenerator.budgetMsPerTick = budget;
            run("slopregen stop");
        }
    }

    @Test public void tickHealthKeepsTicksOf200MsOrMore() throws Exception {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // 210 ms is just over the 200 ms line the spike report keeps.
        Thread.sleep(210);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        String spikes = run("slostats spikes");
        // Needs a nonzero count of slow ticks and a tick line with at least three digits of whole
        // milliseconds and terrain=0.
        assertTrue(spikes, spikes.matches("(?s)SLO ticks .* >=200ms=[1-9].*\ntick#\\d+ \\d{3,}\\.\\dms terrain=0 .*"));
    }

    @Test public void worldgenDiagnosticsCountsPreAndPostPairs() {
        long before = WorldgenDiagnostics.populatedChunks.get();
        // A Post with no Pre before it is not counted.
        MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Post());
        assertEquals(before, WorldgenDiagnostics.populatedChunks.get());
        // A Pre followed by its Post counts exactly one chunk, and populationNanos must not be
        // negative.
        MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Pre());
        MinecraftForge.EVENT_BUS.post(new PopulateChunkEvent.Post());
        assertEquals(before + 1, WorldgenDiagnostics.populatedChunks.get());
        assertFalse(WorldgenDiagnostics.populationNanos.get() < 0);
    }
}
