/*
 * Pre-generates missing chunks of one world in a square around a center chunk, driven by a server
 * command and the server tick. The command resets every run counter and fills a queue with packed
 * chunk keys ring by ring; each tick's END phase then takes a bounded batch from that queue, skips
 * chunks that already exist and loads missing ones, and finish() stores a summary and clears the
 * run. Work is held back while players have recently moved, attacked or been hurt, while a
 * cooldown is running, or when the tick has already used too much time. All state is static and
 * shared by the tick handler, the event handlers and the command.
 */
package com.lanrorex.slo1122;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * ─────────────────────────────────────────────────────────────────
 *  Chunk pre-generator
 * ─────────────────────────────────────────────────────────────────
 *  Pre-generates a square chunk area in small per-tick batches.  No chunks
 *  are wiped: chunks that already exist are skipped, and a chunk is counted
 *  "generated" only when it did not exist before this run.
 * ─────────────────────────────────────────────────────────────────
 */
public final class TerrainPregenerator {

    /* ── Config ── */

    public static volatile int  maxChunksPerTick = 1;
    /**
     * Soft time limit for one tick's batch. The loop checks it only before the second and later
     * chunks, so a single slow chunk can still overrun it; values below 1 count as 1 in that
     * check.
     */
    public static volatile int  budgetMsPerTick  = 8;
    /**
     * Skip pregeneration work when the current server tick has already spent
     * maxTickWorkMs, and back off after slow chunks or an exhausted budget.
     */
    public static volatile boolean avoidLagSpikes = true;
    /**
     * Measured from the START phase of the same tick. At 20, an END phase reached 20 ms or more
     * after START does no work and counts one slow-tick skip.
     */
    public static volatile int  maxTickWorkMs    = 20;
    /** Do not generate while any player is moving, fighting or recently hurt. */
    public static volatile boolean requireIdlePlayers = true;
    /**
     * Idle window in server ticks. After the last recorded activity, playersActive keeps reporting
     * activity until this many ticks have passed; negative values count as 0.
     */
    public static volatile int  playerIdleTicks = 200;
    /** After one slow chunk, wait several ticks before producing the next one. */
    public static volatile int  slowChunkBackoffTicks = 200;
    /**
     * A chunk whose existence check and load take at least this many milliseconds raises
     * cooldownTicks to at least slowChunkBackoffTicks, but only while avoidLagSpikes is on.
     */
    public static volatile int  slowChunkThresholdMs = 50;
    /** Ticks to wait after a tick's generation budget has been used up. */
    public static volatile int  cooldownAfterSlowChunkTicks = 2;

    /**
     * Zero until the first START phase, and the slow-tick test is skipped while it is zero.
     */
    private static long tickStartNanos;

    /**
     * Ticks still to sit out. It is decremented only by END phases that get past the player check
     * while avoidLagSpikes is on.
     */
    private static int cooldownTicks;
    private static long skippedSlowTicks;
    private static long skippedPlayerActivityTicks;
    private static long slowChunkBackoffs;
    private static long slowestChunkMs;
    /**
     * Incremented at each tick START and used as the clock for player idleness.
     */
    private static long serverTicks;
    private static long lastPlayerActivityTick;
    private static int attemptedThisTick;
    /**
     * Last position checked for each player. The weak keys let an entry drop out once its player
     * object is no longer referenced elsewhere.
     */
    private static final Map<EntityPlayerMP, double[]> PLAYER_POSITIONS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Reset when a new run starts; completed counts only newly generated chunks.
     */
    public static final AtomicLong completed = new AtomicLong();
    public static final AtomicLong failures  = new AtomicLong();

    /* ── Pre-generation state ── */
    // chunk coordinates packed into longs, center outward
    private static final Deque<Long> QUEUE = new ArrayDeque<>();
    /**
     * The world being generated. Null means no run is active, and every handler tests it before
     * doing any work.
     */
    private static WorldServer activeWorld;
    private static boolean paused;
    /**
     * Per-run counters. total is the queue size at queue time, so attempted/total shows progress.
     */
    private static int total, attempted, alreadyGenerated, generated, errors;
    private static int centerChunkX, centerChunkZ, dimension;
    private static String lastResult = "No pregeneration task has run yet.";

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new TerrainPregenerator());
    }

    /* Stores chunk as two ints packed in a long: (cx << 32) | (cz & 0xFFFFFFFFL) */
    private static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }
    /**
     * The arithmetic shift restores a negative cx: key(-1, 5) is 0xFFFFFFFF00000005, whose top
     * half is -1.
     */
    private static int chunkX(long key) { return (int) (key >> 32); }
    /**
     * Narrowing keeps the low 32 bits, so key(3, -2) yields -2 again. The mask in key stops the
     * sign bits of cz from overwriting cx.
     */
    private static int chunkZ(long key) { return (int) key; }

    @SubscribeEvent
    public void onPlayerAttack(AttackEntityEvent event) {
        if (event.getEntityPlayer() instanceof EntityPlayerMP) markActivity();
    }

    @SubscribeEvent
    public void onPlayerHurt(LivingHurtEvent event) {
        if (event.getEntityLiving() instanceof EntityPlayerMP) markActivity();
    }

    private static void markActivity() {
        lastPlayerActivityTick = serverTicks;
    }

    /**
     * A player counts as moving on first sight, after moving more than 0.05 blocks since the
     * previous check (0.0025 is 0.05 squared), or while field_70172_ad is positive; any of these
     * restamps activity. Otherwise it stays true until playerIdleTicks have passed since the
     * stamp: with 200 and a stamp at tick 1000, the first idle tick is 1200.
     */
    private static boolean playersActive() {
        List<EntityPlayerMP> players = activeWorld.func_73046_m().func_184103_al().func_181057_v();
        // With no players online there is nothing to wait for, even inside an idle window.
        if (players.isEmpty()) return false;
        boolean moving = false;
        for (EntityPlayerMP player : players) {
            double[] old = PLAYER_POSITIONS.get(player);
            double px = player.field_70165_t, py = player.field_70163_u, pz = player.field_70161_v;
            if (old == null) {
                PLAYER_POSITIONS.put(player, new double[] {px, py, pz});
                moving = true;
            } else {
                double dx = px - old[0], dy = py - old[1], dz = pz - old[2];
                if (dx * dx + dy * dy + dz * dz > 0.0025D) moving = true;
                // Updated in place, so movement is measured between consecutive checks. Checks
                // happen only at END phases of an active, unpaused run.
                old[0] = px; old[1] = py; old[2] = pz;
            }
            if (player.field_70172_ad > 0) moving = true;
        }
        if (moving) markActivity();
        return moving || serverTicks - lastPlayerActivityTick < Math.max(0, playerIdleTicks);
    }

    public static int attemptedThisTick() { return attemptedThisTick; }

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        // START only records the tick's timing baseline; all work happens in END.
        if (event.phase == TickEvent.Phase.START) {
            serverTicks++;
            attemptedThisTick = 0;
            tickStartNanos = System.nanoTime();
            return;
        }
        if (event.phase != TickEvent.Phase.END || activeWorld == null) return;
        if (paused) return;

        // Baseline for both batch-budget checks below.
        long now = System.nanoTime();
        // The player check comes before the cooldown, so cooldownTicks does not count down while
        // players are active.
        if (requireIdlePlayers && playersActive()) {
            skippedPlayerActivityTicks++;
            return;
        }
        if (avoidLagSpikes) {
            if (cooldownTicks > 0) { cooldownTicks--; return; }
            // For example, with maxTickWorkMs at 20, an END phase reached 25 ms after START skips
            // the whole tick.
            if (tickStartNanos != 0L && now - tickStartNanos >= maxTickWorkMs * 1_000_000L) {
                skippedSlowTicks++;
                return;
            }
        }

        int done = 0;

        // At most max(1, maxChunksPerTick) chunks per tick. The time test is skipped while done is
        // 0, so every tick that gets this far processes at least one chunk.
        while (done < Math.max(1, maxChunksPerTick)
                && !QUEUE.isEmpty()
                && (done <= 0 || System.nanoTime() - now < Math.max(1, budgetMsPerTick) * 1_000_000L)) {
            long packed = QUEUE.removeFirst();
            int cx = chunkX(packed);
            int cz = chunkZ(packed);
            attempted++;
            attemptedThisTick++;

            long chunkStartedNanos = System.nanoTime();
            try {
                // A true result counts the chunk as already existing and does not load it.
                if (activeWorld.func_72863_F().func_191062_e(cx, cz)) {
                    alreadyGenerated++;   // already generated — skipped
                } else {
                    // loads the chunk, generating it since it is missing
                    Chunk c = activeWorld.func_72964_e(cx, cz);
                    // A null chunk aborts the whole run, not just this chunk; the rest of the
                    // queue is discarded by finish.
                    if (c == null) {
                        errors++;
                        failures.incrementAndGet();
                        System.err.println("[SLO1122] Pregen provider returned null chunk at " + cx + "," + cz);
                        finish("aborted");
                        return;
                    }
                    generated++;          // actually produced from scratch
                    completed.incrementAndGet();
                }
            } catch (RuntimeException e) {
                // The chunk has already been removed from the queue, and the abort discards the
                // rest, so a later run must queue it again.
                errors++;
                failures.incrementAndGet();
                System.err.println("[SLO1122] Pregen failed at chunk " + cx + "," + cz);
                e.printStackTrace();
                finish("aborted");
                return;
            }
            // Integer division truncates, so a 49.9 ms chunk counts as 49 and stays under the
            // default 50 ms threshold.
            long elapsedMs = (System.nanoTime() - chunkStartedNanos) / 1_000_000L;
            if (elapsedMs > slowestChunkMs) slowestChunkMs = elapsedMs;
            if (avoidLagSpikes && elapsedMs >= slowChunkThresholdMs) {
                slowChunkBackoffs++;
                cooldownTicks = Math.max(cooldownTicks, slowChunkBackoffTicks);
            }
            done++;
            // At least one chunk always runs.  Once the tick's budget is used up,
            // stop and cool down for a few ticks.
            if (avoidLagSpikes && System.nanoTime() - now >= budgetMsPerTick * 1_000_000L) {
                // Max keeps any longer slow-chunk backoff set above from being shortened.
                cooldownTicks = Math.max(cooldownTicks, cooldownAfterSlowChunkTicks);
                break;
            }
        }

        // An empty queue ends the run in the same tick, leaving the final summary in lastResult.
        if (QUEUE.isEmpty() && activeWorld != null) finish("finished");
    }

    private static String summary(String phase) {
        String out = "SLO pregen " + phase + " dim=" + dimension + " centerChunk=" + centerChunkX + "," + centerChunkZ
                + " attempted=" + attempted + "/" + total
                + " newlyGenerated=" + generated
                + " alreadyGenerated=" + alreadyGenerated
                + " failures=" + errors
                + " slowTickSkips=" + skippedSlowTicks
                + " activitySkips=" + skippedPlayerActivityTicks
                + " slowChunkBackoffs=" + slowChunkBackoffs
                + " slowestChunkMs=" + slowestChunkMs;
        // Adds the hint only when a finished run found nothing to do, e.g. 625 queued chunks that
        // all already existed.
        if ("finished".equals(phase) && generated == 0 && errors == 0 && alreadyGenerated == total) {
            out += "; every queued chunk already existed. Try a larger radius or an unexplored center.";
        }
        return out;
    }

    /**
     * Keeps the counters in the summary text but drops the queue and the world, which ends the run
     * for every handler.
     */
    private static void finish(String phase) {
        lastResult = summary(phase);
        System.out.println("[SLO1122] " + lastResult);
        QUEUE.clear();
        activeWorld = null;
        paused = false;
    }

    /**
     * Also drops per-player positions and the cooldown, so a later run starts without stale
     * backoff.
     */
    public static void shutdown() {
        if (activeWorld != null) finish("stopped");
        PLAYER_POSITIONS.clear();
        cooldownTicks = 0;
        lastPlayerActivityTick = 0L;
    }

    /**
     * Builds a fresh summary during a run; once none is active, it returns the stored result of
     * the last one.
     */
    public static String status() {
        return activeWorld == null ? lastResult
                : summary(paused ? "paused" : "active") + " remaining=" + QUEUE.size();
    }

    public static CommandBase command() {
        return new CommandBase() {
            public String func_71517_b() { return "slopregen"; }
            public String func_71518_a(ICommandSender sender) {
                return "/slopregen <radius 1-24> [centerChunkX centerChunkZ] | status | stop | pause | resume";
            }
            public int func_82362_a() { return 2; }
            public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) {
                if (args.length == 0 || "status".equalsIgnoreCase(args[0])) {
                    sender.func_145747_a(new TextComponentString(status())); return;
                }
                if ("pause".equalsIgnoreCase(args[0])) {
                    if (activeWorld == null) { sender.func_145747_a(new TextComponentString(status())); return; }
                    paused = true;
                    sender.func_145747_a(new TextComponentString(status()));
                    return;
                }
                if ("resume".equalsIgnoreCase(args[0])) {
                    if (activeWorld == null) { sender.func_145747_a(new TextComponentString(status())); return; }
                    paused = false;
                    // Restamping restarts the idle window, so a resumed run waits playerIdleTicks
                    // before working while players are online.
                    lastPlayerActivityTick = serverTicks;
                    sender.func_145747_a(new TextComponentString(status())); return;
                }
                if ("stop".equalsIgnoreCase(args[0])) {
                    if (activeWorld == null) sender.func_145747_a(new TextComponentString(status()));
                    else { finish("stopped"); sender.func_145747_a(new TextComponentString(lastResult)); }
                    return;
                }
                // Only a radius alone, or a radius with both center coordinates, is accepted.
                if (args.length != 1 && args.length != 3) {
                    sender.func_145747_a(new TextComponentString(func_71518_a(sender))); return;
                }
                int radius, x, z;
                try {
                    radius = Integer.parseInt(args[0]);
                    // With one argument the center is the sender's position shifted right by 4,
                    // which rounds toward negative infinity, so -1 gives -1.
                    if (args.length == 3) { x = Integer.parseInt(args[1]); z = Integer.parseInt(args[2]); }
                    else { BlockPos p = sender.func_180425_c(); x = p.func_177958_n() >> 4; z = p.func_177952_p() >> 4; }
                } catch (NumberFormatException ex) {
                    sender.func_145747_a(new TextComponentString(func_71518_a(sender))); return;
                }
                if (radius < 1 || radius > 24) {
                    sender.func_145747_a(new TextComponentString("Radius must be between 1 and 24 chunks.")); return;
                }
                // The long cast keeps Math.abs of Integer.MIN_VALUE from overflowing. With radius
                // 24, x = 1_874_976 sums to 1_875_000 and is rejected.
                if (Math.abs((long) x) + radius > 1_874_999L || Math.abs((long) z) + radius > 1_874_999L) {
                    sender.func_145747_a(new TextComponentString("Center chunk is too close to the world boundary.")); return;
                }
                if (!(sender.func_130014_f_() instanceof WorldServer)) {
                    sender.func_145747_a(new TextComponentString("Run this command in a server world.")); return;
                }
                WorldServer world = (WorldServer) sender.func_130014_f_();
                // replace any active run with a fresh one
                if (activeWorld != null) finish("replaced");
                completed.set(0); failures.set(0);
                activeWorld = world; paused = false; centerChunkX = x; centerChunkZ = z; dimension = world.field_73011_w.getDimension();
                attempted = alreadyGenerated = generated = errors = 0;
                QUEUE.clear();
                cooldownTicks = 0; skippedSlowTicks = 0; skippedPlayerActivityTicks = 0;
                slowChunkBackoffs = 0;
                slowestChunkMs = 0;
                // The new run waits a full idle window before its first chunk whenever
                // requireIdlePlayers is on and players are online.
                lastPlayerActivityTick = serverTicks;
                PLAYER_POSITIONS.clear();
                // Rings from the center outward, so the chunks nearest the center
                // are handled first.
                for (int r = 0; r <= radius; r++)
                    for (int dx = -r; dx <= r; dx++)
                        for (int dz = -r; dz <= r; dz++)
                            if (Math.max(Math.abs(dx), Math.abs(dz)) == r)
                                QUEUE.addLast(key(x + dx, z + dz));
                // Ring r adds 8r chunks, or 1 when r is 0, so radius R queues (2R+1)^2 chunks: 625
                // at R = 12 and 2401 at R = 24.
                total = QUEUE.size();
                // Only a warning; the run is still queued.
                if (Loader.isModLoaded("chunkpregenerator"))
                    sender.func_145747_a(new TextComponentString("SLO warning: Chunk Pregenerator is installed; do not run its jobs at the same time as /slopregen."));
                sender.func_145747_a(new TextComponentString("SLO pregen queued " + total
                        + " candidate chunks in dim " + dimension + " around chunk " + x + "," + z
                        + ". Existing chunks will be SKIPPED, not regenerated. Use /slopregen status."
                        + (requireIdlePlayers ? " Pregen pauses while players move or fight, then resumes after an idle period." : "")));
            }
        };
    }

    private TerrainPregenerator() {}
}
