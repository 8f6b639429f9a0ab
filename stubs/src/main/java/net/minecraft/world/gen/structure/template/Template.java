// Stand-in for Minecraft 1.12.2's Template, see README: keeps only the author tag.
package net.minecraft.world.gen.structure.template;

import net.minecraft.nbt.NBTTagCompound;

public class Template {
    private String author = "?";

    public void func_186256_a(NBTTagCompound compound) { author = compound.func_74779_i("author"); }

    public NBTTagCompound func_189552_a(NBTTagCompound nbt) {
        nbt.func_74778_a("author", author);
        return nbt;
    }
}
