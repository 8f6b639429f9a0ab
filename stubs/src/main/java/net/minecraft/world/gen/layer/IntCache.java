// Stand-in for Minecraft 1.12.2's IntCache, see README: nothing is pooled here.
package net.minecraft.world.gen.layer;

public class IntCache {
    public static void func_76446_a() { }
}
