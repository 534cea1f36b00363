/* Stand-in (a working replacement) for mclib's scrollable area: a scroll offset over content of scrollSize
 * pixels, moved by the wheel or by dragging the scrollbar on the right edge. */
package braridor.mclib.client.gui.utils;

import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

import net.minecraft.client.gui.Gui;

public class ScrollArea extends Area
{
    public int scrollItemSize;
    public int scrollSize;
    public int scroll;
    public int scrollbarWidth = 4;
    public int scrollSpeed = 5;
    public boolean dragging;

    public ScrollArea(int scrollItemSize)
    {
        this.scrollItemSize = scrollItemSize;
    }

    public int getScrollbarWidth()
    {
        return this.scrollbarWidth;
    }

    public void scrollTo(int scroll)
    {
        this.scroll = scroll;
        this.clamp();
    }

    public void clamp()
    {
        this.scroll = Math.max(0, Math.min(this.scroll, this.scrollSize - this.h));
    }

    public boolean mouseClicked(GuiContext context)
    {
        this.dragging = this.isInside(context) && this.scrollSize > this.h && context.mouseX >= this.ex() - this.scrollbarWidth;

        return this.dragging;
    }

    public void drag(GuiContext context)
    {
        float ratio = (context.mouseY - this.y) / (float) Math.max(1, this.h);

        this.scrollTo(Math.round(ratio * (this.scrollSize - this.h)));
    }

    public boolean mouseScroll(GuiContext context)
    {
        if (!this.isInside(context) || this.scrollSize <= this.h)
        {
            return false;
        }

        this.scrollTo(this.scroll - Integer.signum(context.mouseWheel) * this.scrollSpeed);

        return true;
    }

    public void mouseReleased(GuiContext context)
    {
        this.dragging = false;
    }

    public void drawScrollbar()
    {
        if (this.scrollSize <= this.h)
        {
            return;
        }

        int height = Math.max(8, this.h * this.h / this.scrollSize);
        int top = this.y + (this.h - height) * this.scroll / (this.scrollSize - this.h);

        Gui.func_73734_a(this.ex() - this.scrollbarWidth, top, this.ex(), top + height, 0xAAFFFFFF);
    }
}
