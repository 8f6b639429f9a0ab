// Stand-in for Minecraft 1.12.2's GuiChat, see README: vanilla's part of a key press. Tab puts the
// server's answer for the typed text into foundPlayerNames; Enter sends the input and clears it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import org.lwjgl.input.Keyboard;

public class GuiChat extends GuiScreen {
    private final GuiTextField field_146415_a = new GuiTextField();
    private final List<String> field_146412_t = new ArrayList<String>();
    private final MinecraftServer server;
    private final EntityPlayerMP player;

    public GuiChat(MinecraftServer server, EntityPlayerMP player) {
        this.server = server;
        this.player = player;
        field_146295_m = new ScaledResolution(Minecraft.func_71410_x()).func_78328_b();
    }

    public GuiTextField input() { return field_146415_a; }

    public void keyTyped(int key) {
        String text = field_146415_a.func_146179_b();
        if (key == Keyboard.KEY_TAB) {
            field_146412_t.clear();
            field_146412_t.addAll(server.getTabCompletions(text));
        } else if (key == Keyboard.KEY_RETURN) {
            if (!text.trim().isEmpty()) server.type(player, text);
            field_146415_a.func_146180_a("");
        }
    }
}
