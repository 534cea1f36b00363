/* Stand-in (a working replacement) for mclib's GUI element interface. */
package braridor.mclib.client.gui.framework.elements;

import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.utils.Area;

public interface IGuiElement
{
    void resize();

    boolean isEnabled();

    boolean isVisible();

    boolean canBeDrawn(Area viewport);

    void draw(GuiContext context);

    boolean mouseClicked(GuiContext context);

    boolean mouseScrolled(GuiContext context);

    void mouseReleased(GuiContext context);

    boolean keyTyped(GuiContext context);
}
