/* Stand-in (a working replacement) for mclib's number field: its value. */
package braridor.mclib.client.gui.framework.elements.input;

import braridor.mclib.client.gui.framework.elements.GuiElement;

import net.minecraft.client.Minecraft;

public class GuiTrackpadElement extends GuiElement
{
    public double value;

    public GuiTrackpadElement(Minecraft mc)
    {
        super(mc);
    }
}
