// Stand-in for Minecraft 1.12.2's EntityPlayerMP, see README: what is sent to the player is printed.
package net.minecraft.entity.player;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer {
    public EntityPlayerMP(World world) { super(world); }

    @Override public void func_145747_a(ITextComponent component) { System.out.println("[CHAT] " + component.func_150260_c()); }
}
