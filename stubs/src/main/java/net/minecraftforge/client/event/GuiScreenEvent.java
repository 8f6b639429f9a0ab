// Stand-in for Forge 1.12.2's GuiScreenEvent, see README.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    private final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) { this.gui = gui; }
    public GuiScreen getGui() { return gui; }

    public static class DrawScreenEvent extends GuiScreenEvent {
        public DrawScreenEvent(GuiScreen gui) { super(gui); }
        /**
         * Carries no mouse position or partial ticks, unlike Forge's, whose constructor takes
         * both.
         */
        public static class Post extends DrawScreenEvent { public Post(GuiScreen gui) { super(gui); } }
    }

    public static class KeyboardInputEvent extends GuiScreenEvent {
        public KeyboardInputEvent(GuiScreen gui) { super(gui); }
        public static class Pre extends KeyboardInputEvent { public Pre(GuiScreen gui) { super(gui); } }
    }

    public static class MouseInputEvent extends GuiScreenEvent {
        public MouseInputEvent(GuiScreen gui) { super(gui); }
        public static class Pre extends MouseInputEvent { public Pre(GuiScreen gui) { super(gui); } }
    }
}
