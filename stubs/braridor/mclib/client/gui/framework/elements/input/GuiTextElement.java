/* Stand-in (a working replacement) for mclib's text field: when focused it takes typed characters (Backspace
 * erases, Escape unfocuses, typing over a select-all replaces the text) and calls back with the
 * new text; setText does not call back. */
package braridor.mclib.client.gui.framework.elements.input;

import java.util.function.Consumer;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.IFocusedGuiElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiTextField;

import org.lwjgl.input.Keyboard;

public class GuiTextElement extends GuiElement implements IFocusedGuiElement
{
    public final GuiTextField field = new GuiTextField();
    public Consumer<String> callback;

    private boolean background = true;
    private boolean focused;
    private boolean selected;

    public GuiTextElement(Minecraft mc, Consumer<String> callback)
    {
        super(mc);
        this.callback = callback;
    }

    public GuiTextElement background(boolean background)
    {
        this.background = background;

        return this;
    }

    public void setText(String text)
    {
        this.field.func_146180_a(text == null ? "" : text);
    }

    @Override
    public boolean isFocused()
    {
        return this.focused;
    }

    @Override
    public void focus(GuiContext context)
    {
        this.focused = true;
    }

    @Override
    public void unfocus(GuiContext context)
    {
        this.focused = false;
        this.selected = false;
    }

    @Override
    public void selectAll(GuiContext context)
    {
        this.selected = true;
    }

    @Override
    public void unselect(GuiContext context)
    {
        this.selected = false;
    }

    @Override
    public void resize()
    {
        super.resize();
        this.field.field_146209_f = this.area.x + 4;
        this.field.field_146210_g = this.area.y + (this.area.h - 8) / 2;
        this.field.field_146218_h = this.area.w - 8;
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        if (this.area.isInside(context) && context.mouseButton == 0)
        {
            context.focus(this);

            return true;
        }

        return false;
    }

    @Override
    public boolean keyTyped(GuiContext context)
    {
        if (!this.focused)
        {
            return false;
        }

        String text = this.field.func_146179_b();

        if (context.keyCode == Keyboard.KEY_ESCAPE)
        {
            context.unfocus();

            return true;
        }
        else if (context.keyCode == Keyboard.KEY_BACK)
        {
            text = this.selected || text.isEmpty() ? "" : text.substring(0, text.length() - 1);
        }
        else if (context.typedChar >= ' ' && context.typedChar != 127)
        {
            text = (this.selected ? "" : text) + context.typedChar;
        }
        else
        {
            // Arrow keys, Delete, Home, End and Ctrl shortcuts end up here unhandled, whereas
            // Minecraft's GuiTextField uses them to move its cursor and to select all, copy, cut
            // or paste.
            return false;
        }

        this.selected = false;
        this.setText(text);

        if (this.callback != null)
        {
            this.callback.accept(text);
        }

        return true;
    }

    @Override
    public void draw(GuiContext context)
    {
        if (this.background)
        {
            this.area.draw(0xFF000000);
        }

        // The whole text is drawn without being trimmed to the field's width, with a steady
        // underscore after it, whereas Minecraft's GuiTextField scrolls its text within its width
        // and blinks its cursor.
        this.font.func_78276_b(this.field.func_146179_b() + (this.focused ? "_" : ""), this.field.field_146209_f, this.field.field_146210_g, 0xFFFFFFFF);
        super.draw(context);
    }
}
