// Stand-in for Minecraft 1.12.2's FontRenderer, see README: 6 pixels a character; drawn text is printed.
package net.minecraft.client.gui;

public class FontRenderer {
    /**
     * Null text throws here, unlike vanilla, which gives a width of 0.
     */
    public int func_78256_a(String text) { return text.length() * 6; }

    public int func_175063_a(String text, float x, float y, int color) {
        System.out.println("[SCREEN] text \"" + text + "\" at " + (int) x + "," + (int) y + " #" + Integer.toHexString(color));
        return (int) x + func_78256_a(text);
    }
}
