/* Stand-in (a working replacement) for mclib's string list: holds, selects, scrolls and draws its strings as a
 * flat list, one row each, and calls back with the selection when a row is clicked. */
package braridor.mclib.client.gui.framework.elements.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.utils.ScrollArea;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class GuiStringListElement extends GuiElement
{
    public List<String> list = new ArrayList<String>();
    public List<Integer> current = new ArrayList<Integer>();
    public Consumer<List<String>> callback;
    public ScrollArea scroll = new ScrollArea(16);

    public GuiStringListElement(Minecraft mc, Consumer<List<String>> callback)
    {
        super(mc);
        this.callback = callback;
    }

    public List<String> getList()
    {
        return this.list;
    }

    public void clear()
    {
        this.list.clear();
        this.current.clear();
        this.update();
    }

    public void add(String element)
    {
        this.list.add(element);
        this.update();
    }

    public void add(Collection<String> elements)
    {
        this.list.addAll(elements);
        this.update();
    }

    /** Replaces the first selected string */
    public void replace(String element)
    {
        if (!this.current.isEmpty())
        {
            this.list.set(this.current.get(0), element);
        }
    }

    public void setList(List<String> list)
    {
        this.list = list;
        this.current.clear();
        this.update();
    }

    public void remove(String element)
    {
        List<String> selected = this.getCurrent();

        this.list.remove(element);
        selected.remove(element);
        this.setCurrent(selected);
        this.update();
    }

    public void sort()
    {
        this.sortElements();
    }

    /** Sorts the strings, keeping the selection; returns whether they were sorted */
    protected boolean sortElements()
    {
        List<String> selected = this.getCurrent();

        Collections.sort(this.list);
        this.current.clear();

        for (String element : selected)
        {
            this.current.add(this.list.indexOf(element));
        }

        return true;
    }

    public void setIndex(int index)
    {
        this.current.clear();
        this.addIndex(index);
    }

    public void addIndex(int index)
    {
        if (index >= 0 && index < this.list.size() && !this.current.contains(index))
        {
            this.current.add(index);
        }
    }

    public void toggleIndex(int index)
    {
        if (this.current.contains(index))
        {
            this.current.remove(Integer.valueOf(index));
        }
        else
        {
            this.addIndex(index);
        }
    }

    public void setCurrent(String element)
    {
        this.setIndex(this.list.indexOf(element));
    }

    public void setCurrent(List<String> elements)
    {
        this.current.clear();

        for (String element : elements)
        {
            this.addIndex(this.list.indexOf(element));
        }
    }

    /** Selects the string and scrolls the list so that its row shows */
    public void setCurrentScroll(String element)
    {
        this.setCurrent(element);

        if (!this.current.isEmpty())
        {
            int y = this.current.get(0) * this.scroll.scrollItemSize;

            if (y < this.scroll.scroll)
            {
                this.scroll.scrollTo(y);
            }
            else if (y + this.scroll.scrollItemSize > this.scroll.scroll + this.scroll.h)
            {
                this.scroll.scrollTo(y + this.scroll.scrollItemSize - this.scroll.h);
            }
        }
    }

    public String getCurrentFirst()
    {
        return this.current.isEmpty() ? null : this.list.get(this.current.get(0));
    }

    public List<String> getCurrent()
    {
        List<String> elements = new ArrayList<String>();

        for (int index : this.current)
        {
            elements.add(this.list.get(index));
        }

        return elements;
    }

    private void update()
    {
        this.scroll.scrollSize = this.list.size() * this.scroll.scrollItemSize;
        this.scroll.clamp();
    }

    @Override
    public void resize()
    {
        super.resize();
        this.scroll.set(this.area.x, this.area.y, this.area.w, this.area.h);
        this.update();
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        if (super.mouseClicked(context) || this.scroll.mouseClicked(context))
        {
            return true;
        }

        if (!this.scroll.isInside(context) || context.mouseButton != 0)
        {
            return false;
        }

        int index = (context.mouseY - this.scroll.y + this.scroll.scroll) / this.scroll.scrollItemSize;

        if (index < this.list.size())
        {
            // A click here always makes the row the only selection; mclib's list can be set to
            // allow several, where a click with shift held adds or removes the row, and this stub
            // has no such mode.
            this.setIndex(index);

            if (this.callback != null)
            {
                this.callback.accept(this.getCurrent());
            }
        }

        return true;
    }

    @Override
    public boolean mouseScrolled(GuiContext context)
    {
        return super.mouseScrolled(context) || this.scroll.mouseScroll(context);
    }

    @Override
    public void mouseReleased(GuiContext context)
    {
        this.scroll.mouseReleased(context);
        super.mouseReleased(context);
    }

    @Override
    public void draw(GuiContext context)
    {
        if (this.scroll.dragging)
        {
            this.scroll.drag(context);
        }

        int size = this.scroll.scrollItemSize;

        for (int i = this.scroll.scroll / size; i < this.list.size() && i * size < this.scroll.scroll + this.scroll.h; i++)
        {
            int y = this.scroll.y + i * size - this.scroll.scroll;

            if (this.current.contains(i))
            {
                Gui.func_73734_a(this.scroll.x, y, this.scroll.ex(), y + size, 0x880088FF);
            }

            this.font.func_78276_b(this.font.func_78269_a(this.list.get(i), this.scroll.w - 8), this.scroll.x + 4, y + 4, 0xFFFFFFFF);
        }

        this.scroll.drawScrollbar();
        super.draw(context);
    }
}
