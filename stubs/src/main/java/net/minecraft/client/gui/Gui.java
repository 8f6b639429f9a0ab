// Stand-in for Minecraft 1.12.2's Gui, see README: drawn rectangles are printed.
package net.minecraft.client.gui;

public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
        System.out.println("[SCREEN] rect " + left + "," + top + " to " + right + "," + bottom + " #" + Integer.toHexString(color));
    }
}
