// Stand-in for Forge 1.12.2's ClientCommandHandler, see README: the client-side commands (none here).
package net.minecraftforge.client;

import net.minecraft.command.CommandHandler;

public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
}
