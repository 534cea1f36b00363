/* Stand-in (a working replacement) for mclib's drawing helpers: gradients go through the game's buffer
 * (renderer stand-in), and scissors keep a stack of clip rectangles, each inside the one before,
 * as GL scissor state would. */
package braridor.mclib.client.gui.framework.elements.utils;

import java.util.ArrayDeque;
import java.util.Deque;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.utils.Area;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

public class GuiDraw
{
    /** Clip rectangles, the current one first */
    public static final Deque<Area> SCISSORS = new ArrayDeque<Area>();

    public static void drawVerticalGradientRect(int left, int top, int right, int bottom, int startColor, int endColor)
    {
        gradient(left, top, right, bottom, startColor, startColor, endColor, endColor);
    }

    public static void drawHorizontalGradientRect(int left, int top, int right, int bottom, int startColor, int endColor)
    {
        gradient(left, top, right, bottom, startColor, endColor, endColor, startColor);
    }

    /** Colors of the top left, top right, bottom right and bottom left corners */
    private static void gradient(int left, int top, int right, int bottom, int topLeft, int topRight, int bottomRight, int bottomLeft)
    {
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();

        buffer.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        vertex(buffer, left, top, topLeft);
        vertex(buffer, left, bottom, bottomLeft);
        vertex(buffer, right, bottom, bottomRight);
        vertex(buffer, right, top, topRight);
        tessellator.func_78381_a();
    }

    private static void vertex(BufferBuilder buffer, int x, int y, int color)
    {
        buffer.func_181662_b(x, y, 0).func_181669_b(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24).func_181675_d();
    }

    public static void scissor(int x, int y, int w, int h, GuiContext context)
    {
        Area area = new Area();
        Area outer = SCISSORS.peek();

        area.set(x, y, w, h);

        if (outer != null)
        {
            int left = Math.max(x, outer.x);
            int top = Math.max(y, outer.y);

            area.set(left, top, Math.max(0, Math.min(area.ex(), outer.ex()) - left), Math.max(0, Math.min(area.ey(), outer.ey()) - top));
        }

        SCISSORS.push(area);
    }

    public static void unscissor(GuiContext context)
    {
        SCISSORS.pop();
    }

    /** Darkens a disabled element */
    public static void drawLockedArea(GuiElement element)
    {
        if (!element.isEnabled())
        {
            element.area.draw(0x88000000);
        }
    }
}
