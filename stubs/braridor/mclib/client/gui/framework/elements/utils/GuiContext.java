/* Stand-in (a working replacement) for mclib's GUI context: the input of the current event, the focused
 * element, the open context menu and the tooltip of a screen. */
package braridor.mclib.client.gui.framework.elements.utils;

import braridor.mclib.client.gui.framework.GuiBase;
import braridor.mclib.client.gui.framework.elements.IFocusedGuiElement;
import braridor.mclib.client.gui.framework.elements.context.GuiContextMenu;
import braridor.mclib.client.gui.utils.Area;

public class GuiContext
{
    public final GuiBase screen;
    public final GuiTooltip tooltip = new GuiTooltip();

    public int mouseX;
    public int mouseY;
    public int mouseButton;
    public int mouseWheel;
    public char typedChar;
    public int keyCode;

    public IFocusedGuiElement activeElement;
    public GuiContextMenu contextMenu;
    public boolean awaitsRightClick;

    public GuiContext(GuiBase screen)
    {
        this.screen = screen;
    }

    public void focus(IFocusedGuiElement element)
    {
        if (this.activeElement == element)
        {
            return;
        }

        if (this.activeElement != null)
        {
            this.activeElement.unfocus(this);
        }

        this.activeElement = element;

        if (element != null)
        {
            element.focus(this);
        }
    }

    public void unfocus()
    {
        this.focus(null);
    }

    public boolean hasContextMenu()
    {
        return this.contextMenu != null;
    }

    /** Opens the menu at the mouse */
    public void setContextMenu(GuiContextMenu menu)
    {
        if (this.hasContextMenu())
        {
            return;
        }

        menu.area.x = this.mouseX;
        menu.area.y = this.mouseY;
        menu.resize();
        this.contextMenu = menu;
    }

    public Area getViewport()
    {
        return this.screen.root.area;
    }
}
