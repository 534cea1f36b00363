/* Stand-in (a working replacement) for mclib's toggle: a click toggles it and calls back. */
package braridor.mclib.client.gui.framework.elements.buttons;

import java.util.function.Consumer;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.utils.keys.IKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class GuiToggleElement extends GuiElement
{
    public final IKey label;
    public Consumer<GuiToggleElement> callback;

    private boolean toggled;

    public GuiToggleElement(Minecraft mc, IKey label, Consumer<GuiToggleElement> callback)
    {
        super(mc);
        this.label = label;
        this.callback = callback;
    }

    public boolean isToggled()
    {
        return this.toggled;
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        if (!this.area.isInside(context) || context.mouseButton != 0)
        {
            return false;
        }

        this.toggled = !this.toggled;

        if (this.callback != null)
        {
            this.callback.accept(this);
        }

        return true;
    }

    @Override
    public void draw(GuiContext context)
    {
        this.font.func_78276_b(this.label.get(), this.area.x, this.area.y + 6, 0xFFFFFFFF);
        Gui.func_73734_a(this.area.ex() - 16, this.area.y + 4, this.area.ex(), this.area.ey() - 4, this.toggled ? 0xFF00AA00 : 0xFF444444);
        super.draw(context);
    }
}
