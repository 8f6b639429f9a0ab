// Stand-in for Forge 1.12.2's Event, see README.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
    /**
     * There is no check here; Forge throws for an event that is not marked cancelable.
     */
    public void setCanceled(boolean cancel) { canceled = cancel; }
}
