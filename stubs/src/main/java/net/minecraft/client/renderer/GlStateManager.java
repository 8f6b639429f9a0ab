// Stand-in for Minecraft 1.12.2's GlStateManager, see README: no renderer.
package net.minecraft.client.renderer;

public class GlStateManager {
    public static void func_179140_f() { }
}
