/* Stand-in (a working replacement) for mclib's focusable element interface. */
package braridor.mclib.client.gui.framework.elements;

import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

public interface IFocusedGuiElement
{
    boolean isFocused();

    void focus(GuiContext context);

    void unfocus(GuiContext context);

    void selectAll(GuiContext context);

    void unselect(GuiContext context);
}
