/* Stand-in (a working replacement) for mclib's screen: a root element over the whole screen and a context that
 * carries the game's mouse and key input to it; an open context menu gets the next click. */
package braridor.mclib.client.gui.framework;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.context.GuiContextMenu;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public class GuiBase extends GuiScreen
{
    public GuiContext context = new GuiContext(this);
    public GuiElement root = new GuiElement(Minecraft.func_71410_x());

    @Override
    public void func_73866_w_()
    {
        this.root.area.set(0, 0, this.field_146294_l, this.field_146295_m);
        this.root.resize();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        this.context.mouseX = mouseX;
        this.context.mouseY = mouseY;
        this.root.draw(this.context);

        if (this.context.contextMenu != null)
        {
            this.context.contextMenu.draw(this.context);
        }
    }

    @Override
    public void func_73864_a(int mouseX, int mouseY, int button)
    {
        GuiContextMenu menu = this.context.contextMenu;

        this.context.mouseX = mouseX;
        this.context.mouseY = mouseY;
        this.context.mouseButton = button;
        this.context.contextMenu = null;

        if (menu != null && menu.area.isInside(this.context))
        {
            menu.mouseClicked(this.context);

            return;
        }

        this.root.mouseClicked(this.context);
    }

    /**
     * No mouse wheel input is passed on from this screen, so mouseScrolled never reaches an
     * element, unlike mclib's GuiBase, which forwards scrolling.
     */
    @Override
    public void func_146286_b(int mouseX, int mouseY, int button)
    {
        this.context.mouseX = mouseX;
        this.context.mouseY = mouseY;
        this.context.mouseButton = button;
        this.root.mouseReleased(this.context);
    }

    /**
     * Escape is passed to the root like any other key and nothing closes the screen, unlike
     * mclib's GuiBase, which closes it on Escape.
     */
    @Override
    public void func_73869_a(char typedChar, int keyCode)
    {
        this.context.typedChar = typedChar;
        this.context.keyCode = keyCode;
        this.root.keyTyped(this.context);
    }
}
