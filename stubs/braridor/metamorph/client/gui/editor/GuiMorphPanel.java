/* Stand-in (a working replacement) for metamorph's editor panel: the editor it belongs to and the morph that
 * it shows. */
package braridor.metamorph.client.gui.editor;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.metamorph.api.morphs.AbstractMorph;

import net.minecraft.client.Minecraft;

public class GuiMorphPanel<T extends AbstractMorph, E extends GuiAbstractMorph> extends GuiElement
{
    public T morph;
    public E editor;

    public GuiMorphPanel(Minecraft mc, E editor)
    {
        super(mc);
        this.editor = editor;
    }

    public void fillData(T morph)
    {
        this.morph = morph;
    }
}
