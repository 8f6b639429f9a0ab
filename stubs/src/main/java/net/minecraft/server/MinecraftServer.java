// Stand-in for Minecraft 1.12.2's MinecraftServer and dedicated server, see README: one overworld
// with its spawn area, a command handler, 20 ticks a second, each running what was typed between
// TickEvent.ServerTickEvent START and END; the console's lines are commands until `stop`.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

public class MinecraftServer implements ICommandSender {
    public final CommandHandler commands = new CommandHandler();
    private final PlayerList playerList = new PlayerList();
    private final WorldServer overworld = new WorldServer(this, 1122L);
    private final Queue<Object[]> typed = new ConcurrentLinkedQueue<Object[]>();
    private volatile boolean running = true;

    public MinecraftServer() {
        // Loads only the 3 by 3 chunks around chunk 0,0, unlike vanilla, which prepares a 25 by 25
        // chunk spawn area.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) overworld.func_72964_e(x, z);
    }

    public static void main(String[] args) throws Exception {
        boolean client = Arrays.asList(args).contains("client");
        Loader.loadMods();
        Loader.post(new FMLPreInitializationEvent(client ? Side.CLIENT : Side.SERVER, new File("config")));
        MinecraftServer server = new MinecraftServer();
        Loader.post(new FMLServerStartingEvent(server));
        if (client) {
            Minecraft.run(server);
        } else {
            Thread console = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) server.type(server, line);
                } catch (java.io.IOException ignored) { }
                server.type(server, "stop");
            }, "Server console handler");
            console.setDaemon(true);
            console.start();
            server.run();
        }
        Loader.post(new FMLServerStoppedEvent());
    }

    /** Ticks until stopped. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { return; }
            } else {
                // When a tick runs late the schedule restarts from now, unlike vanilla, which runs
                // extra ticks to catch up.
                next = System.nanoTime();
            }
        }
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (Object[] command; (command = typed.poll()) != null; ) execute((ICommandSender) command[0], (String) command[1]);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Queues a command line for the next tick. */
    public void type(ICommandSender sender, String line) { typed.add(new Object[] {sender, line}); }

    public void stop() { running = false; }

    public void execute(ICommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" ");
        if (words[0].isEmpty()) return;
        // stop is handled here before lookup, unlike vanilla, where it is a registered command.
        if (words[0].equals("stop")) { stop(); return; }
        ICommand command = commands.func_71555_a().get(words[0]);
        if (command == null) sender.func_145747_a(new TextComponentString("Unknown command. Try /help for a list of commands"));
        else command.func_184881_a(this, sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /** The answer to a Tab: for a first word, "/" and each command name that begins with it. */
    public List<String> getTabCompletions(String input) {
        List<String> answer = new ArrayList<String>();
        String word = input.startsWith("/") ? input.substring(1) : input;
        // Text with a space gets an empty answer, unlike vanilla, which asks the named command for
        // argument completions.
        if (word.contains(" ")) return answer;
        for (String name : commands.func_71555_a().keySet())
            if (name.regionMatches(true, 0, word, 0, word.length())) answer.add("/" + name);
        return answer;
    }

    public PlayerList func_184103_al() { return playerList; }
    public WorldServer getOverworld() { return overworld; }

    @Override public void func_145747_a(ITextComponent component) { System.out.println(component.func_150260_c()); }
    @Override public BlockPos func_180425_c() { return new BlockPos(0, 0, 0); }
    @Override public World func_130014_f_() { return overworld; }
}
