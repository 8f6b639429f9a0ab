// Stand-in for Minecraft 1.12.2's Entity, see README.
package net.minecraft.entity;

import net.minecraft.command.ICommandSender;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public int field_70172_ad;

    protected Entity(World world) { field_70170_p = world; }

    @Override public void func_145747_a(ITextComponent component) { }
    @Override public BlockPos func_180425_c() {
        // Y is floored as it stands here; vanilla adds 0.5 to it first.
        return new BlockPos((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u), (int) Math.floor(field_70161_v));
    }
    @Override public World func_130014_f_() { return field_70170_p; }
}
