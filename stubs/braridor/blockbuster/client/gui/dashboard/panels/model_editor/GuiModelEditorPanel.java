/* Stand-in (a working replacement) for blockbuster's model editor panel: the edited model. */
package braridor.blockbuster.client.gui.dashboard.panels.model_editor;

import braridor.blockbuster.api.Model;
import braridor.mclib.client.gui.framework.elements.GuiElement;

import net.minecraft.client.Minecraft;

public class GuiModelEditorPanel extends GuiElement
{
    public Model model;

    public GuiModelEditorPanel(Minecraft mc)
    {
        super(mc);
    }
}
