/* Stand-in (a working replacement) for mclib's context menu base: an element that the context opens at the
 * mouse. */
package braridor.mclib.client.gui.framework.elements.context;

import braridor.mclib.client.gui.framework.elements.GuiElement;

import net.minecraft.client.Minecraft;

public abstract class GuiContextMenu extends GuiElement
{
    public GuiContextMenu(Minecraft mc)
    {
        super(mc);
    }
}
