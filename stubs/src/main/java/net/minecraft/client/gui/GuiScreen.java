// Stand-in for Minecraft 1.12.2's GuiScreen, see README.
package net.minecraft.client.gui;

public class GuiScreen extends Gui {
    public int field_146295_m;
}
