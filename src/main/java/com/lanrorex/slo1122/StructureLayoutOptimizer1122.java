/*
 * Forge mod entry point that wires the optimizer and diagnostic classes to the server lifecycle
 * through their static fields. During pre-init it calls the register hooks (the command overlay
 * only on the client side), then reads one configuration file and copies each option into static
 * settings on those classes. On server start it registers the pregeneration command and an inline
 * /slostats command that reads, prints or zeroes their shared counters. On server stop it shuts
 * pregeneration down and clears the cached indexes, biome samples and templates, so nothing
 * carries over into the next server started in the same process.
 */
package com.lanrorex.slo1122;

import com.lanrorex.slo1122.client.CommandSuggestionOverlay;
import com.lanrorex.slo1122.client.CommandSuggestionSettings;
import com.lanrorex.slo1122.core.BiomeSampleCache;
import com.lanrorex.slo1122.core.CustomStructureAPI;
import com.lanrorex.slo1122.core.ForgeGeneratorProfiler;
import com.lanrorex.slo1122.core.ModCompatibility;
import com.lanrorex.slo1122.core.StructureStartOptimizer;
import com.lanrorex.slo1122.core.TemplateNbtMetrics;
import com.lanrorex.slo1122.core.TerrainTiming;
import com.lanrorex.slo1122.core.VillageIntersectionOptimizer;

import java.io.File;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;

/**
 * The wildcard acceptableRemoteVersions lets clients with any version of this mod, or without it,
 * connect; the wildcard acceptableSaveVersions accepts worlds saved with any version.
 */
@Mod(modid = StructureLayoutOptimizer1122.MODID, name = StructureLayoutOptimizer1122.NAME,
        version = StructureLayoutOptimizer1122.VERSION, acceptableRemoteVersions = "*",
        acceptableSaveVersions = "*")
public final class StructureLayoutOptimizer1122 {
    /**
     * Also names the configuration file, so settings are read from
     * structurelayoutoptimizer1122.cfg in the mod configuration directory.
     */
    public static final String MODID = "structurelayoutoptimizer1122";
    public static final String NAME = "Structure Layout Optimizer (1.12.2)";
    public static final String VERSION = "1.7.1";

    /**
     * Registration runs before the configuration block; the static settings below are then
     * assigned within the same pre-init call, before any server starts and before the server-start
     * handler registers commands.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent e) {
        WorldgenDiagnostics.register();
        TickHealth.register();
        // A dedicated server reports the server side here, so it never registers the command
        // suggestion overlay.
        if (e.getSide().isClient()) CommandSuggestionOverlay.register();
        TerrainPregenerator.register();
        File file = new File(e.getModConfigurationDirectory(), MODID + ".cfg");
        Configuration c = new Configuration(file);
        // Each get call creates a missing entry with its default and marks the configuration
        // changed, so the first run writes a complete file; the finally block saves whatever was
        // read even if a later read throws.
        try {
            c.load();
            StructureStartOptimizer.enabled = c.getBoolean("enableComponentSpatialIndex", "general", true,
                    "Accelerate chunk-local component candidate selection in StructureStart");
            // Forge clamps integer options into the given range, so a file value of 0 becomes 1
            // and 200000 becomes 100000.
            StructureStartOptimizer.minimumComponents = c.getInt("minimumComponents", "general", 32, 1,
                    100000, "StructureStart index requires at least this many components");
            // Components whose bounding boxes would cover more than this many cells are kept as
            // global candidates instead of being copied into each cell.
            StructureStartOptimizer.maxCellsPerComponent = c.getInt("maxCellsPerComponent", "general",
                    256, 1, 4096, "Large bounding boxes are stored as global candidates instead of duplicated in every cell");
            StructureStartOptimizer.maxIndexedComponents = c.getInt("maxIndexedComponents", "general",
                    16384, 64, 100000, "Safety cap for StructureStart spatial indexing");

            VillageIntersectionOptimizer.enabled = c.getBoolean("enableVillageLayoutIndex", "general", true,
                    "Accelerate static StructureComponent.findIntersecting queries for large village piece lists");
            VillageIntersectionOptimizer.minimumComponents = c.getInt("minimumVillageComponents", "general",
                    48, 2, 100000, "Village layout broad-phase threshold");
            // The lower bound of 48 matches the default village threshold, so a grid query is only
            // configured for lists at least as large as the default broad-phase minimum; with
            // defaults, 48 to 1023 pieces use the plain index and 1024 or more use the grid.
            VillageIntersectionOptimizer.minimumGridComponents = c.getInt("minimumGridComponents", "general",
                    1024, 48, 8192,
                    "Switch large village piece lists to the X/Z grid broad-phase for smaller query regions");
            VillageIntersectionOptimizer.maxIndexedComponents = c.getInt("maxVillageComponents", "general",
                    8192, 64, 100000, "Safety cap for village layout broad-phase");

            TemplateNbtMetrics.enabled = c.getBoolean("measureTemplateNbt", "diagnostics", false,
                    "Measure vanilla Template NBT read/write timings (does not alter or cache NBT)");
            BiomeSampleCache.enabled = c.getBoolean("enableVanillaBiomeSampleCache", "terrain", true,
                    "Cache repeated deterministic vanilla biome sampling. Disable if cache hits remain near zero.");
            // The policy flag is only a local; it acts solely by overriding the cache switch read
            // just above, so the override must stay after that read. Example: cache enabled in the
            // file, policy true, biomesoplenty loaded, and the cache ends up disabled.
            boolean autoBiomeSafety = c.getBoolean("autoDisableBiomeCacheForBiomeOverhauls", "compatibility",
                    true, "Disable biome sampling cache with biome overhaul mods to prevent stale or altered biome behavior.");
            if (autoBiomeSafety && (Loader.isModLoaded("biomesoplenty") || Loader.isModLoaded("biometweaker") || Loader.isModLoaded("byg"))) {
                BiomeSampleCache.enabled = false;
                System.out.println("[SLO1122] Biome sample cache disabled by compatibility policy (biome overhaul detected)");
            }
            CommandSuggestionSettings.enabled = c.getBoolean("enableClientCommandSuggestionPopup",
                    "client", true, "Client-only command name suggestions. Does not send automatic tab-completion packets.");
            CommandSuggestionSettings.maxSuggestions = c.getInt("maximumDisplayedCommandSuggestions", "client",
                    8, 2, 12, "Maximum entries in slash-command popup.");
            // Both biome cache limits are read after the enable switch and after the compatibility
            // override, so they apply even when the cache is switched off.
            BiomeSampleCache.maximumEntriesPerProvider = c.getInt("biomeCacheEntries", "terrain",
                    64, 4, 512, "Maximum biome sampling entries per vanilla provider. Each stores up to 256 Biome references.");
            BiomeSampleCache.maximumSampleArea = c.getInt("maximumBiomeSampleArea", "terrain",
                    256, 16, 1024, "Maximum biome array area eligible for caching.");
            ForgeGeneratorProfiler.enabled = c.getBoolean("measureForgeCustomGenerators", "diagnostics",
                    false, "Profile per-mod Forge IWorldGenerator callbacks; enable only for a diagnostic run.");
            TerrainTiming.enabled = c.getBoolean("measureOverworldGeneration", "diagnostics",
                    true, "Measure vanilla overworld terrain and population method times.");
            // The pregeneration settings below combine: up to this many chunks are attempted per
            // tick, but no new chunk starts once the per-tick budget is spent.
            TerrainPregenerator.maxChunksPerTick = c.getInt("pregenMaxChunksPerTick", "terrain",
                    1, 1, 8, "Max attempted chunks per server tick when /slopregen runs.");
            TerrainPregenerator.budgetMsPerTick = c.getInt("pregenBudgetMsPerTick", "terrain",
                    8, 1, 50, "Pregen budget prevents STARTING more work after budget is spent; cannot interrupt an individual chunk.");
            TerrainPregenerator.avoidLagSpikes = c.getBoolean("pregenAvoidLagSpikes", "terrain",
                    true, "Skip pregen work on ticks that are already slow; does not make a chunk faster to generate.");
            TerrainPregenerator.maxTickWorkMs = c.getInt("pregenMaximumTickWorkMs", "terrain",
                    20, 5, 49, "Skip pregen when the current tick already spent this many milliseconds on other work.");
            // Zero is allowed here, which means no idle gap after a slow pregen operation.
            TerrainPregenerator.cooldownAfterSlowChunkTicks = c.getInt("pregenCooldownAfterSlowChunkTicks", "terrain",
                    2, 0, 40, "Minimum idle ticks after a slow pregen operation.");
            TerrainPregenerator.requireIdlePlayers = c.getBoolean("pregenPauseForActivePlayers", "terrain",
                    true, "Pause optional pregeneration when any online player moves or fights. Highly recommended for combat-heavy packs.");
            // A value of 0 is accepted, so player activity is still checked but no idle period has
            // to pass first.
            TerrainPregenerator.playerIdleTicks = c.getInt("pregenPlayerIdleTicks", "terrain",
                    200, 0, 2400, "Required idle server ticks before pregeneration resumes (200 = approximately 10s at 20TPS).");
            // A chunk taking at least slowChunkThresholdMs triggers the slowChunkBackoffTicks
            // wait, which with defaults is a 50 ms chunk followed by 200 ticks of no
            // pregeneration.
            TerrainPregenerator.slowChunkThresholdMs = c.getInt("pregenSlowChunkThresholdMs", "terrain",
                    50, 10, 2000, "A single chunk that takes at least this long triggers a lengthy pregeneration backoff.");
            TerrainPregenerator.slowChunkBackoffTicks = c.getInt("pregenSlowChunkBackoffTicks", "terrain",
                    200, 1, 2400, "Server ticks to wait after a slow pregen chunk to avoid repeated stalls.");
            TickHealth.printSpikeThresholdMs = c.getInt("logSlowTicksAboveMs", "diagnostics",
                    500, 200, 5000, "Print rare, rate-limited slow-tick attribution lines to latest.log.");
            CustomStructureAPI.maximumCachedTemplates = c.getInt("maximumCustomTemplateCacheEntries", "customGenerators",
                    64, 1, 512, "Bound for the opt-in custom-generator immutable NBT cache (not used by unmodified mods)");
        } finally {
            // Saving only when something changed leaves an already complete file untouched on
            // later starts.
            if (c.hasChanged()) c.save();
        }
    }

    /**
     * Pregeneration is shut down before the indexes and caches are cleared, so no pregen work runs
     * against caches being emptied.
     */
    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent e) {
        TerrainPregenerator.shutdown();
        StructureStartOptimizer.clearIndexes();
        VillageIntersectionOptimizer.clearIndexes();
        BiomeSampleCache.clear();
        CustomStructureAPI.clearTemplateCache();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent e) {
        // The pregeneration command object comes from the pregenerator itself; the statistics
        // command is built inline below.
        e.registerServerCommand(TerrainPregenerator.command());
        // Subcommands are chosen by the first argument only, compared case-insensitively; any
        // further arguments are ignored, and no argument or an unknown word falls through to the
        // full summary.
        e.registerServerCommand(new CommandBase() {
            @Override public String func_71517_b() { return "slostats"; }
            @Override public String func_71518_a(ICommandSender sender) { return "/slostats [reset|mods|compat|spikes]"; }
            @Override public int func_82362_a() { return 2; }
            @Override public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
                // Reset zeroes counters only; the cached indexes and caches stay as they are,
                // matching the message sent back.
                if (args.length > 0 && "reset".equalsIgnoreCase(args[0])) {
                    StructureStartOptimizer.queries.set(0L); StructureStartOptimizer.indexHits.set(0L);
                    StructureStartOptimizer.avoidedChecks.set(0L); StructureStartOptimizer.indexedComponents.set(0L);
                    StructureStartOptimizer.mutationRebuilds.set(0L); StructureStartOptimizer.fallbacks.set(0L);
                    StructureStartOptimizer.indexedNanos.set(0L); StructureStartOptimizer.directCellQueries.set(0L);
                    StructureStartOptimizer.mergedCellQueries.set(0L); VillageIntersectionOptimizer.queries.set(0L);
                    VillageIntersectionOptimizer.indexedQueries.set(0L); VillageIntersectionOptimizer.avoidedBoundingTests.set(0L);
                    VillageIntersectionOptimizer.rebuilds.set(0L); WorldgenDiagnostics.populatedChunks.set(0L);
                    WorldgenDiagnostics.populationNanos.set(0L); VillageIntersectionOptimizer.appendUpdates.set(0L);
                    VillageIntersectionOptimizer.axisRejections.set(0L); VillageIntersectionOptimizer.exactIntersectionChecks.set(0L);
                    VillageIntersectionOptimizer.gridQueries.set(0L); VillageIntersectionOptimizer.gridCandidates.set(0L);
                    // These classes zero their counters through their own reset methods, while the
                    // rest are zeroed field by field above.
                    TickHealth.reset(); TerrainTiming.reset(); BiomeSampleCache.resetCounters(); ForgeGeneratorProfiler.reset();
                    TemplateNbtMetrics.reads.set(0L); TemplateNbtMetrics.writes.set(0L); TemplateNbtMetrics.readNanos.set(0L); TemplateNbtMetrics.writeNanos.set(0L);
                    sender.func_145747_a(new TextComponentString("SLO diagnostic counters reset (cached indexes retained)"));
                    return;
                }
                if (args.length > 0 && "compat".equalsIgnoreCase(args[0])) {
                    // Each compatibility line goes out as a separate chat message.
                    for (String line : ModCompatibility.report()) sender.func_145747_a(new TextComponentString(line));
                    return;
                }
                if (args.length > 0 && "spikes".equalsIgnoreCase(args[0])) {
                    // The one-line tick summary is sent first, followed by each recorded spike
                    // line.
                    sender.func_145747_a(new TextComponentString(TickHealth.report()));
                    for (String line : TickHealth.spikeReport()) sender.func_145747_a(new TextComponentString(line));
                    return;
                }
                if (args.length > 0 && "mods".equalsIgnoreCase(args[0])) {
                    // The enabled state is shown first because with the profiler off the top list
                    // below may have nothing new to show.
                    sender.func_145747_a(new TextComponentString("Forge custom worldgen profiler " + (ForgeGeneratorProfiler.enabled ? "enabled" : "disabled") + " (configure measureForgeCustomGenerators)"));
                    // At most the eight entries returned by the profiler are printed.
                    for (String line : ForgeGeneratorProfiler.top(8)) sender.func_145747_a(new TextComponentString(line));
                    return;
                }
                // Counters are read one at a time, so a report taken while chunks generate may mix
                // values from slightly different moments.
                long total = WorldgenDiagnostics.populatedChunks.get();
                // Nanoseconds are truncated to whole milliseconds before averaging, so the average
                // truncates twice: 2.5e9 ns over 1000 chunks gives totalMs 2500 and avgMs 2, and
                // 2.9 ms over 3 chunks gives 2 and then 0.
                long millis = WorldgenDiagnostics.populationNanos.get() / 1_000_000L;
                // The zero check prevents division by zero before any chunk has been populated.
                sender.func_145747_a(new TextComponentString("SLO v" + VERSION + " | population chunks=" + total + " totalMs=" + millis + " avgMs=" + (total == 0 ? 0 : millis / total)));
                // Indexed counts sit beside total queries and fallbacks so the share of queries
                // the spatial index answered can be read off the line.
                sender.func_145747_a(new TextComponentString("StructureStart queries=" + StructureStartOptimizer.queries.get() + " indexed=" + StructureStartOptimizer.indexHits.get() + " avoidedTests=" + StructureStartOptimizer.avoidedChecks.get() + " builtComponents=" + StructureStartOptimizer.indexedComponents.get() + " rebuilds=" + StructureStartOptimizer.mutationRebuilds.get() + " fallback=" + StructureStartOptimizer.fallbacks.get() + " directCell=" + StructureStartOptimizer.directCellQueries.get() + " mergedCell=" + StructureStartOptimizer.mergedCellQueries.get()));
                sender.func_145747_a(new TextComponentString("Village layout queries=" + VillageIntersectionOptimizer.queries.get() + " indexed=" + VillageIntersectionOptimizer.indexedQueries.get() + " avoidedTests=" + VillageIntersectionOptimizer.avoidedBoundingTests.get() + " rebuilds=" + VillageIntersectionOptimizer.rebuilds.get() + " appended=" + VillageIntersectionOptimizer.appendUpdates.get() + " axisReject=" + VillageIntersectionOptimizer.axisRejections.get() + " exactChecks=" + VillageIntersectionOptimizer.exactIntersectionChecks.get() + " gridQueries=" + VillageIntersectionOptimizer.gridQueries.get() + " gridVisited=" + VillageIntersectionOptimizer.gridCandidates.get()));
                // Terrain and populate timings are kept apart; only the terrain average is
                // computed, with the same zero guard and millisecond truncation as the population
                // line.
                long terrainCount = TerrainTiming.terrainCalls.get();
                long terrainMillis = TerrainTiming.terrainNanos.get() / 1_000_000L;
                long populateCount = TerrainTiming.populateCalls.get();
                long populateMillis = TerrainTiming.populateNanos.get() / 1_000_000L;
                sender.func_145747_a(new TextComponentString("Overworld terrain chunks=" + terrainCount + " totalMs=" + terrainMillis + " avgMs=" + (terrainCount == 0 ? 0 : terrainMillis / terrainCount) + " generatePopulate=" + populateCount + " populateMs=" + populateMillis));
                // The pregenerator formats its own status line, and the tick summary follows it as
                // it does under the spikes subcommand.
                sender.func_145747_a(new TextComponentString(TerrainPregenerator.status()));
                sender.func_145747_a(new TextComponentString(TickHealth.report()));
                // Hits, misses and bypasses are printed next to total lookups so a near-zero hit
                // count, the case the biome cache option says to disable it for, is visible.
                sender.func_145747_a(new TextComponentString("Biome sample cache lookups=" + BiomeSampleCache.lookups.get() + " hits=" + BiomeSampleCache.hits.get() + " misses=" + BiomeSampleCache.misses.get() + " bypasses=" + BiomeSampleCache.bypasses.get()));
                // Template read and write times are converted from nanoseconds only at output, and
                // the custom template count is read live from the cache at the moment the command
                // runs.
                sender.func_145747_a(new TextComponentString("Template NBT reads=" + TemplateNbtMetrics.reads.get() + " readMs=" + TemplateNbtMetrics.readNanos.get() / 1_000_000L + " writes=" + TemplateNbtMetrics.writes.get() + " writeMs=" + TemplateNbtMetrics.writeNanos.get() / 1_000_000L + " customCached=" + CustomStructureAPI.cachedTemplateCount()));
            }
        });
    }
}
