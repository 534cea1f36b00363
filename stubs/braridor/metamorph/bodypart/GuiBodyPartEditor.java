/* Stand-in (a working replacement) for metamorph's body part editor: its list of the morph's limbs, from which
 * a body part picks the limb it is attached to. */
package braridor.metamorph.bodypart;

import java.util.Collection;

import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;
import braridor.metamorph.api.morphs.AbstractMorph;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;
import braridor.metamorph.client.gui.editor.GuiMorphPanel;

import net.minecraft.client.Minecraft;

public class GuiBodyPartEditor extends GuiMorphPanel<AbstractMorph, GuiAbstractMorph>
{
    public GuiStringListElement limbs;
    public String limb;

    public GuiBodyPartEditor(Minecraft mc, GuiAbstractMorph editor)
    {
        super(mc, editor);

        this.limbs = new GuiStringListElement(mc, (list) -> this.limb = list.get(0));
        this.limbs.flex().relative(this).x(180).y(10).w(0F, 120).h(180);
        this.add(this.limbs);
    }

    /** A new morph starts with no limbs until they are set */
    @Override
    public void fillData(AbstractMorph morph)
    {
        super.fillData(morph);
        this.limbs.clear();
    }

    public void setLimbs(Collection<String> limbs)
    {
        this.limbs.clear();
        this.limbs.add(limbs);
        this.limbs.sort();
    }
}
