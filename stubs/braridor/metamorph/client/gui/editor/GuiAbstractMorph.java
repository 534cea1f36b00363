/* Stand-in (a working replacement) for metamorph's morph editor: the edited morph and the list behind it. */
package braridor.metamorph.client.gui.editor;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.metamorph.api.morphs.AbstractMorph;

import net.minecraft.client.Minecraft;

public class GuiAbstractMorph extends GuiElement
{
    public AbstractMorph morph;
    public GuiMorphsList morphs;

    public GuiAbstractMorph(Minecraft mc)
    {
        super(mc);
    }
}
