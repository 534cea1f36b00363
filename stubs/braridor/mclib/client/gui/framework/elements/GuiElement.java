/* Stand-in (a working replacement) for mclib's GUI element: an area laid out through its flex on resize, and
 * children that get the draw, mouse and key calls (the last added first). Drawn under the mouse,
 * it hands its tooltip to the context. An invisible element counts as disabled. */
package braridor.mclib.client.gui.framework.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import braridor.mclib.client.gui.framework.elements.context.GuiContextMenu;
import braridor.mclib.client.gui.framework.elements.input.GuiKeybinds;
import braridor.mclib.client.gui.framework.elements.utils.Flex;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.utils.Area;
import braridor.mclib.client.gui.utils.keys.IKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

public class GuiElement implements IGuiElement
{
    public final Minecraft mc;
    public final FontRenderer font;
    public final Area area = new Area();
    public IKey tooltip;
    public GuiKeybinds keybinds;
    public boolean enabled = true;

    private final List<IGuiElement> children = new ArrayList<IGuiElement>();
    private GuiElement parent;
    private Flex flex;
    private boolean visible = true;

    public GuiElement(Minecraft mc)
    {
        this.mc = mc;
        this.font = mc.field_71466_p;
    }

    public Flex flex()
    {
        if (this.flex == null)
        {
            this.flex = new Flex();
        }

        return this.flex;
    }

    public void add(IGuiElement... elements)
    {
        for (IGuiElement element : elements)
        {
            this.children.add(element);

            if (element instanceof GuiElement)
            {
                ((GuiElement) element).parent = this;
            }
        }
    }

    public List<IGuiElement> getChildren()
    {
        return this.children;
    }

    public <T> List<T> getChildren(Class<T> type, List<T> list, boolean recursive)
    {
        for (IGuiElement child : this.children)
        {
            if (type.isInstance(child))
            {
                list.add(type.cast(child));
            }

            if (recursive && child instanceof GuiElement)
            {
                ((GuiElement) child).getChildren(type, list, true);
            }
        }

        return list;
    }

    public GuiElement getParent()
    {
        return this.parent;
    }

    public void tooltip(IKey label)
    {
        this.tooltip = label;
    }

    /**
     * This stub always returns null, so no element ever opens a context menu; mclib's element
     * returns the menu built by the context supplier it was given.
     */
    public GuiContextMenu createContextMenu(GuiContext context)
    {
        return null;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    @Override
    public boolean isVisible()
    {
        return this.visible;
    }

    @Override
    public boolean isEnabled()
    {
        return this.enabled && this.visible;
    }

    @Override
    public boolean canBeDrawn(Area viewport)
    {
        return this.area.intersects(viewport);
    }

    @Override
    public void resize()
    {
        if (this.flex != null)
        {
            this.flex.apply(this);
        }

        for (IGuiElement child : this.children)
        {
            child.resize();
        }
    }

    @Override
    public void draw(GuiContext context)
    {
        if (this.tooltip != null && this.area.isInside(context))
        {
            context.tooltip.set(context, this);
        }

        for (IGuiElement child : this.children)
        {
            if (child.isVisible() && child.canBeDrawn(context.getViewport()))
            {
                child.draw(context);
            }
        }
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        return this.dispatch((child) -> child.mouseClicked(context));
    }

    @Override
    public boolean mouseScrolled(GuiContext context)
    {
        return this.dispatch((child) -> child.mouseScrolled(context));
    }

    @Override
    public void mouseReleased(GuiContext context)
    {
        for (IGuiElement child : this.children)
        {
            child.mouseReleased(context);
        }
    }

    @Override
    public boolean keyTyped(GuiContext context)
    {
        return this.dispatch((child) -> child.keyTyped(context));
    }

    /** Offers the input to the enabled children, the last added first, until one takes it */
    private boolean dispatch(Predicate<IGuiElement> action)
    {
        for (int i = this.children.size() - 1; i >= 0; i--)
        {
            IGuiElement child = this.children.get(i);

            if (child.isEnabled() && action.test(child))
            {
                return true;
            }
        }

        return false;
    }
}
