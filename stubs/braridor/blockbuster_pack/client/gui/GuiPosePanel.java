/* Stand-in (a working replacement) for blockbuster's pose panel: the list of the morph's model limbs, where a
 * click picks the limb to pose. */
package braridor.blockbuster_pack.client.gui;

import braridor.blockbuster_pack.morphs.CustomMorph;
import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;
import braridor.metamorph.client.gui.editor.GuiMorphPanel;

import net.minecraft.client.Minecraft;

public class GuiPosePanel extends GuiMorphPanel<CustomMorph, GuiCustomMorph>
{
    public GuiStringListElement list;
    public String limb;

    public GuiPosePanel(Minecraft mc, GuiCustomMorph editor)
    {
        super(mc, editor);

        this.list = new GuiStringListElement(mc, (list) -> this.limb = list.get(0));
        this.list.flex().relative(this).x(10).y(10).w(0F, 120).h(180);
        this.add(this.list);
    }

    @Override
    public void fillData(CustomMorph morph)
    {
        super.fillData(morph);
        this.updateList();
    }

    public void updateList()
    {
        this.list.clear();

        if (this.morph != null && this.morph.model != null)
        {
            this.list.add(this.morph.model.limbs.keySet());
            this.list.sort();
        }
    }
}
