/* Stand-in (a working replacement) for blockbuster's custom morph editor. */
package braridor.blockbuster_pack.client.gui;

import braridor.metamorph.client.gui.editor.GuiAbstractMorph;

import net.minecraft.client.Minecraft;

public class GuiCustomMorph extends GuiAbstractMorph
{
    public GuiCustomMorph(Minecraft mc)
    {
        super(mc);
    }
}
