/* Stand-in for Forge's screen events: keyboard and mouse input before the screen gets it, and
 * drawing before and after the screen draws. */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event
{
    public final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui)
    {
        this.gui = gui;
    }

    public static class KeyboardInputEvent extends GuiScreenEvent
    {
        public KeyboardInputEvent(GuiScreen gui)
        {
            super(gui);
        }

        public static class Pre extends KeyboardInputEvent
        {
            public Pre(GuiScreen gui)
            {
                super(gui);
            }
        }
    }

    public static class MouseInputEvent extends GuiScreenEvent
    {
        public MouseInputEvent(GuiScreen gui)
        {
            super(gui);
        }

        public static class Pre extends MouseInputEvent
        {
            public Pre(GuiScreen gui)
            {
                super(gui);
            }
        }
    }

    /**
     * Unlike Forge's draw events, these carry only the screen, with no mouse position or partial
     * ticks.
     */
    public static class DrawScreenEvent extends GuiScreenEvent
    {
        public DrawScreenEvent(GuiScreen gui)
        {
            super(gui);
        }

        public static class Pre extends DrawScreenEvent
        {
            public Pre(GuiScreen gui)
            {
                super(gui);
            }
        }

        public static class Post extends DrawScreenEvent
        {
            public Post(GuiScreen gui)
            {
                super(gui);
            }
        }
    }
}
