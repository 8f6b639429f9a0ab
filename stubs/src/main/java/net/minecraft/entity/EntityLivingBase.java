// Stand-in for Minecraft 1.12.2's EntityLivingBase, see README.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    protected EntityLivingBase(World world) { super(world); }
}
