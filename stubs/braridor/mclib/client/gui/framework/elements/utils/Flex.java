/* Stand-in (a working replacement) for mclib's layout rules: x and y offsets from the relative element (the
 * parent when none is set), a width as a fraction of its width plus pixels, and a height. */
package braridor.mclib.client.gui.framework.elements.utils;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.utils.Area;

public class Flex
{
    private GuiElement relative;
    private int x;
    private int y;
    private float w;
    private int wOffset;
    private int h;

    public Flex relative(GuiElement element)
    {
        this.relative = element;

        return this;
    }

    public Flex x(int x)
    {
        this.x = x;

        return this;
    }

    public Flex y(int y)
    {
        this.y = y;

        return this;
    }

    public Flex w(float fraction, int offset)
    {
        this.w = fraction;
        this.wOffset = offset;

        return this;
    }

    public Flex h(int h)
    {
        this.h = h;

        return this;
    }

    public void apply(GuiElement element)
    {
        GuiElement relative = this.relative == null ? element.getParent() : this.relative;

        if (relative != null)
        {
            Area base = relative.area;

            element.area.set(base.x + this.x, base.y + this.y, Math.round(base.w * this.w) + this.wOffset, this.h);
        }
    }
}
