// Stand-in for Forge 1.12.2's PopulateChunkEvent, see README.
package net.minecraftforge.event.terraingen;

import net.minecraftforge.fml.common.eventhandler.Event;

public class PopulateChunkEvent extends Event {
    public static class Pre extends PopulateChunkEvent { }
    public static class Post extends PopulateChunkEvent { }
}
