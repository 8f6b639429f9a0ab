// Stand-in for Minecraft 1.12.2's client, see README: an 854x480 window with the chat screen open
// and the server running inside. Each line read is the chat input's new text, or a key (<tab>,
// <up>, <down>, <enter>) or a left click (<click X Y>, raw window pixels); then the screen is drawn.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final FontRenderer field_71466_p = new FontRenderer();
    public int field_71443_c = 854, field_71440_d = 480;

    public static Minecraft func_71410_x() { return INSTANCE; }

    public static void run(MinecraftServer server) throws Exception {
        EntityPlayerMP player = new EntityPlayerMP(server.getOverworld());
        player.field_70165_t = 0.5; player.field_70163_u = 64; player.field_70161_v = 0.5;
        server.func_184103_al().func_181057_v().add(player);
        Thread integrated = new Thread(server::run, "Server thread");
        integrated.start();
        GuiChat chat = new GuiChat(server, player);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) input(chat, line);
        server.stop();
        integrated.join();
    }

    /** One line of input to the chat screen, then the screen is drawn. */
    public static void input(GuiChat chat, String line) {
        if (line.startsWith("<click ") && line.endsWith(">")) {
            String[] at = line.substring(7, line.length() - 1).trim().split(" +");
            Mouse.setEvent(0, true, Integer.parseInt(at[0]), Integer.parseInt(at[1]));
            // Unlike Forge's GuiScreen, which passes an uncancelled click on to the screen's own
            // mouse handling, this stub only posts the Pre event.
            MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(chat));
        } else if (line.matches("<(tab|up|down|enter)>")) {
            int key = line.equals("<tab>") ? Keyboard.KEY_TAB : line.equals("<up>") ? Keyboard.KEY_UP
                    : line.equals("<down>") ? Keyboard.KEY_DOWN : Keyboard.KEY_RETURN;
            Keyboard.setEvent(key, true);
            if (!MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Pre(chat))) chat.keyTyped(key);
        } else {
            chat.input().func_146180_a(line);
        }
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(chat));
    }
}
