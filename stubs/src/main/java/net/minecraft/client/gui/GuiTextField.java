// Stand-in for Minecraft 1.12.2's GuiTextField, see README.
package net.minecraft.client.gui;

public class GuiTextField {
    private String text = "";
    private int cursor;

    public String func_146179_b() { return text; }
    public int func_146198_h() { return cursor; }
    /**
     * Unlike vanilla, text longer than the field's maximum length is kept whole.
     */
    public void func_146180_a(String text) { this.text = text; func_146202_e(); }
    public void func_146202_e() { cursor = text.length(); }
}
