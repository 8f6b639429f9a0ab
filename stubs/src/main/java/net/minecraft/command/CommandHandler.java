// Stand-in for Minecraft 1.12.2's CommandHandler, see README.
package net.minecraft.command;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class CommandHandler {
    private final Map<String, ICommand> commands = new ConcurrentSkipListMap<String, ICommand>();

    /**
     * Maps only the primary name, unlike vanilla's registerCommand, which also maps each alias.
     */
    public void register(ICommand command) { commands.put(command.func_71517_b(), command); }
    public Map<String, ICommand> func_71555_a() { return commands; }
}
