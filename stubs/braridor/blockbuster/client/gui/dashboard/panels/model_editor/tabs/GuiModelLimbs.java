/* Stand-in (a working replacement) for blockbuster's model limbs tab: the list of the model's limbs, where a
 * click picks the limb to edit and parentLimb re-parents it. */
package braridor.blockbuster.client.gui.dashboard.panels.model_editor.tabs;

import braridor.blockbuster.api.Model;
import braridor.blockbuster.api.ModelLimb;
import braridor.blockbuster.client.gui.dashboard.panels.model_editor.GuiModelEditorPanel;
import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;

import net.minecraft.client.Minecraft;

public class GuiModelLimbs extends GuiElement
{
    public GuiModelEditorPanel panel;
    public GuiStringListElement limbs;
    public ModelLimb limb;

    public GuiModelLimbs(Minecraft mc, GuiModelEditorPanel panel)
    {
        super(mc);

        this.panel = panel;
        this.limbs = new GuiStringListElement(mc, (list) -> this.limb = this.panel.model.limbs.get(list.get(0)));
        this.limbs.flex().relative(this).x(0).y(0).w(1F, 0).h(100);
        this.add(this.limbs);
    }

    public void fillData(Model model)
    {
        this.limbs.clear();
        this.limbs.add(model.limbs.keySet());
        this.limbs.sort();
    }

    /** Gives the picked limb the named parent, or makes it a root limb */
    public void parentLimb(String parent, boolean root)
    {
        if (this.limb != null)
        {
            this.limb.parent = root ? "" : parent;
        }
    }
}
