/*
 * Drives the chat popup through Minecraft.input on a full mod boot and captures each draw, which
 * appears as [SCREEN] lines on standard output. The popup stays empty until a tab press lets it
 * learn the slo commands. After that, the arrow keys move the highlighted row, tab accepts it, and
 * a click picks a row.
 */
package com.lanrorex.slo1122.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import com.lanrorex.slo1122.InLauncher;
import com.lanrorex.slo1122.StructureLayoutOptimizer1122;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The chat popup as the client host drives it: typed lines, keys and clicks, each followed by a draw. */
@RunWith(InLauncher.class)
public class SuggestionPopupTest {
    /**
     * Swaps System.out for a buffer during one input and restores it in finally even if input
     * throws, so the result is exactly what that one step drew.
     */
    private static String screen(GuiChat chat, String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        System.setOut(new PrintStream(drawn, true));
        try {
            Minecraft.input(chat, line);
        } finally {
            System.setOut(out);
        }
        return drawn.toString();
    }

    @Test public void popupLearnsFromTabAndCompletesByKeysAndClick() throws Exception {
        StructureLayoutOptimizer1122 mod = new StructureLayoutOptimizer1122();
        mod.preInit(new FMLPreInitializationEvent(Side.CLIENT, Files.createTempDirectory("slo-client").toFile()));
        MinecraftServer server = new MinecraftServer();
        mod.serverStarting(new FMLServerStartingEvent(server));
        GuiChat chat = new GuiChat(server, new EntityPlayerMP(server.getOverworld()));

        // Nothing is drawn before tab has been pressed once for this prefix.
        assertEquals("", screen(chat, "/sl"));
        String learned = screen(chat, "<tab>");
        // Rows are drawn 12 pixels apart, slopregen at y 199 and slostats at 211.
        assertTrue(learned, learned.contains("[SCREEN] text \"slopregen\" at 7,199 ") && learned.contains("[SCREEN] text \"slostats\" at 7,211 "));
        assertTrue(screen(chat, "/slo").contains("\"slostats\""));
        // Down highlights the row from y 197 to 209 and up the one from 209 to 221, the slostats
        // row that tab then inserts.
        assertTrue(screen(chat, "<down>").contains("[SCREEN] rect 3,197 to 103,209 #aa536a91"));
        assertTrue(screen(chat, "<up>").contains("[SCREEN] rect 3,209 to 103,221 #aa536a91"));
        screen(chat, "<tab>");
        assertEquals("/slostats", chat.input().func_146179_b());
        screen(chat, "/slo");
        // The click is in raw window pixels, not in the coordinates the rows were drawn at, and
        // must land on slopregen.
        screen(chat, "<click 20 78>");
        assertEquals("/slopregen", chat.input().func_146179_b());
        // With the setting off, nothing is drawn even for a prefix already learned.
        CommandSuggestionSettings.enabled = false;
        assertEquals("", screen(chat, "/slo"));
    }
}
