// Stand-in for Minecraft 1.12.2's ScaledResolution, see README: vanilla's automatic GUI scale.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int width, height;

    public ScaledResolution(Minecraft mc) {
        // The GUI scale option is ignored here, so the scale is always automatic.
        int scale = 1;
        while (mc.field_71443_c / (scale + 1) >= 320 && mc.field_71440_d / (scale + 1) >= 240) scale++;
        width = (mc.field_71443_c + scale - 1) / scale;
        height = (mc.field_71440_d + scale - 1) / scale;
    }

    public int func_78326_a() { return width; }
    public int func_78328_b() { return height; }
}
