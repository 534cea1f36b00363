/* Stand-in (a working replacement) for mclib's simple context menu: a column of actions, 20 px a row; a
 * click on a row runs its action. */
package braridor.mclib.client.gui.framework.elements.context;

import java.util.ArrayList;
import java.util.List;

import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.utils.Icons;
import braridor.mclib.client.gui.utils.keys.IKey;

import net.minecraft.client.Minecraft;

public class GuiSimpleContextMenu extends GuiContextMenu
{
    public static final int ROW = 20;

    public final List<IKey> labels = new ArrayList<IKey>();
    public final List<Runnable> actions = new ArrayList<Runnable>();

    private boolean shadow;

    public GuiSimpleContextMenu(Minecraft mc)
    {
        super(mc);
    }

    public GuiSimpleContextMenu shadow()
    {
        this.shadow = true;

        return this;
    }

    /**
     * The icon argument is neither stored nor drawn in this stub, while mclib's simple context
     * menu shows each action's icon beside its label.
     */
    public GuiSimpleContextMenu action(Icons icon, IKey label, Runnable action)
    {
        this.labels.add(label);
        this.actions.add(action);

        return this;
    }

    @Override
    public void resize()
    {
        this.area.w = 120;
        this.area.h = this.actions.size() * ROW;
        super.resize();
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        int index = (context.mouseY - this.area.y) / ROW;

        if (!this.area.isInside(context) || index >= this.actions.size())
        {
            return false;
        }

        this.actions.get(index).run();

        return true;
    }

    @Override
    public void draw(GuiContext context)
    {
        if (this.shadow)
        {
            this.area.draw(0x44000000);
        }

        for (int i = 0; i < this.labels.size(); i++)
        {
            this.font.func_78276_b(this.labels.get(i).get(), this.area.x + 22, this.area.y + i * ROW + 6, 0xFFFFFFFF);
        }

        super.draw(context);
    }
}
