// Stand-in for Forge 1.12.2's LivingHurtEvent, see README.
package net.minecraftforge.event.entity.living;

import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Event;

public class LivingHurtEvent extends Event {
    private final EntityLivingBase entity;

    /**
     * Carries no damage source or amount, unlike Forge's.
     */
    public LivingHurtEvent(EntityLivingBase entity) { this.entity = entity; }
    public EntityLivingBase getEntityLiving() { return entity; }
}
