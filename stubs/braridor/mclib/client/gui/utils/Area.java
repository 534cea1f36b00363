/* Stand-in (a working replacement) for mclib's screen rectangle. */
package braridor.mclib.client.gui.utils;

import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

import net.minecraft.client.gui.Gui;

public class Area
{
    public int x;
    public int y;
    public int w;
    public int h;

    public void set(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int ex()
    {
        return this.x + this.w;
    }

    public int ey()
    {
        return this.y + this.h;
    }

    public boolean isInside(int x, int y)
    {
        return x >= this.x && x < this.ex() && y >= this.y && y < this.ey();
    }

    public boolean isInside(GuiContext context)
    {
        return this.isInside(context.mouseX, context.mouseY);
    }

    public boolean intersects(Area area)
    {
        return this.x < area.ex() && this.ex() > area.x && this.y < area.ey() && this.ey() > area.y;
    }

    public void draw(int color)
    {
        Gui.func_73734_a(this.x, this.y, this.ex(), this.ey(), color);
    }
}
