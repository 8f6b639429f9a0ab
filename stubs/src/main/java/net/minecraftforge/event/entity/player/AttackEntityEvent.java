// Stand-in for Forge 1.12.2's AttackEntityEvent, see README.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

public class AttackEntityEvent extends Event {
    private final EntityPlayer player;

    /**
     * Carries no attack target, unlike Forge's.
     */
    public AttackEntityEvent(EntityPlayer player) { this.player = player; }
    public EntityPlayer getEntityPlayer() { return player; }
}
