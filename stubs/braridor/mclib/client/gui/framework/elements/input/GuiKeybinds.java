/* Stand-in (a working replacement) for mclib's keybinds: keys bound to actions, run when their key is
 * pressed over the element that holds them. The on-screen list of keybinds is not drawn here. */
package braridor.mclib.client.gui.framework.elements.input;

import java.util.HashMap;
import java.util.Map;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

import net.minecraft.client.Minecraft;

public class GuiKeybinds extends GuiElement
{
    public final Map<Integer, Runnable> keys = new HashMap<Integer, Runnable>();

    public GuiKeybinds(Minecraft mc)
    {
        super(mc);
    }

    /** Shows the keybinds of the hovered element */
    public void add(GuiContext context, boolean inside)
    {}

    public boolean check(GuiContext context, boolean inside)
    {
        Runnable action = inside ? this.keys.get(context.keyCode) : null;

        if (action != null)
        {
            action.run();
        }

        return action != null;
    }
}
