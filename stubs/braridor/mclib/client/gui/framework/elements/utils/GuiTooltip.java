/* Stand-in (a working replacement) for mclib's tooltip: the element whose tooltip shows this frame. */
package braridor.mclib.client.gui.framework.elements.utils;

import braridor.mclib.client.gui.framework.elements.GuiElement;

public class GuiTooltip
{
    public GuiElement element;

    public void set(GuiContext context, GuiElement element)
    {
        this.element = element;
    }
}
