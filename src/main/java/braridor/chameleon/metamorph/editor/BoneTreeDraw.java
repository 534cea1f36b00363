package braridor.chameleon.metamorph.editor;

import java.util.Map;

import braridor.mclib.client.gui.framework.elements.utils.GuiDraw;
import braridor.mclib.client.gui.utils.ScrollArea;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * Drawing primitives of the {@link BoneTree}
 */
final class BoneTreeDraw
{
    /** Pastel branch palette */
    static final int[] COLORS = new int[] {
        0x8DD9ED, 0xEFCF81, 0xEBA3C5, 0xBCA8EE
    };

    private BoneTreeDraw()
    {}

    /**
     * Color of a branch that the node belongs to,
     * depth 0 gets the root color (blue)
     */
    static int branchColor(BoneTree.Node node)
    {
        /* Depth 0 nodes are the roots and depth 1 nodes are their children —
         * each depth 1 subtree has own branch color, walk up to its depth 1 ancestor */
        if (node.parent == null)
        {
            return COLORS[0];
        }

        BoneTree.Node branch = node;

        // Stops once the parent is a root, so depth 1 nodes keep themselves as the branch.
        while (branch.parent != null && branch.parent.parent != null)
        {
            branch = branch.parent;
        }

        // Walks up to the depth 1 ancestor, so a whole subtree shares one color that depends only
        // on that ancestor's id; floorMod keeps negative hash codes inside 0..3.
        return COLORS[Math.floorMod(branch.id.hashCode(), COLORS.length)];
    }

    /**
     * Apply the opacity (clamped to 0..1) to the alpha channel of a RGB color
     */
    static int alpha(int rgb, double alpha)
    {
        // The clamp keeps the alpha in 0..255 before it is shifted into the top byte, e.g. 0.5
        // gives 128 << 24 over the RGB.
        return (int) Math.round(255.0D * Math.max(0.0D, Math.min(1.0D, alpha))) << 24 | rgb;
    }

    /**
     * Draw the background of a row: a hover fill and a selection
     * gradient with a bar on the left edge, both easing in and out
     */
    static void drawRowBackground(ScrollArea scroll, BoneTree.Row row, int y, int bottom, boolean selected, boolean hovered, Map<BoneTree.Node, double[]> highlights, double frameBlend)
    {
        BoneTree.Node node = row.node;
        double opacity = row.opacity;

        /* Selected/hovered highlights ease per node */
        double[] highlight = highlights.computeIfAbsent(node, (key) -> new double[2]);

        // Index 0 eases the selection and index 1 the hover, each moving frameBlend of the way
        // towards 1 or 0 per frame.
        highlight[0] += ((selected ? 1 : 0) - highlight[0]) * frameBlend;
        highlight[1] += ((hovered ? 1 : 0) - highlight[1]) * frameBlend;

        if (highlight[1] > 0.01D)
        {
            Gui.func_73734_a(scroll.x + 1, y + 1, scroll.ex() - 4, bottom, alpha(0x293345, opacity * highlight[1]));
        }

        if (highlight[0] > 0.01D)
        {
            GuiDraw.drawHorizontalGradientRect(scroll.x, y, scroll.ex() - 4, bottom,
                alpha(0x38546D, opacity * highlight[0]),
                alpha(0x283D55, opacity * highlight[0]));

            /* Bar on the left edge */
            Gui.func_73734_a(scroll.x, y + 2, scroll.x + 2, Math.max(y + 2, bottom - 2),
                alpha(0x87D9EF, opacity * highlight[0]));
        }
    }

    /**
     * Draw the vertical guide lines of every ancestor that the node sits under
     */
    static void drawGuideLines(ScrollArea scroll, BoneTree.Node node, int y, int bottom, int indent, int stepWidth, double opacity)
    {
        int guideColor = alpha(0x374152, opacity * 0.7D);

        // Guides stop at the row's own depth and never pass the current indent, so a narrow indent
        // draws fewer lines.
        for (int depth = 0; depth < node.depth && depth * stepWidth < indent; depth++)
        {
            int gx = scroll.x + 9 + depth * stepWidth;

            Gui.func_73734_a(gx, y, gx + 1, bottom, guideColor);
        }
    }

    /**
     * Paint a small bone icon: a tab on top plus a box below it
     */
    static void drawBoneIcon(int x, int y, int color)
    {
        Gui.func_73734_a(x, y, x + 5, y + 2, color);
        Gui.func_73734_a(x, y + 2, x + 10, y + 8, color);
    }

    /**
     * Paint an isometric cube outline
     */
    static void drawCubeIcon(int x, int y, int color)
    {
        iconLine(x + 5, y, x + 10, y + 3, color);
        iconLine(x + 10, y + 3, x + 5, y + 6, color);
        iconLine(x + 5, y + 6, x, y + 3, color);
        iconLine(x, y + 3, x + 5, y, color);

        iconLine(x, y + 3, x, y + 9, color);
        iconLine(x + 10, y + 3, x + 10, y + 9, color);
        iconLine(x + 5, y + 6, x + 5, y + 12, color);

        iconLine(x, y + 9, x + 5, y + 12, color);
        iconLine(x + 10, y + 9, x + 5, y + 12, color);
    }

    /* Geometric */

    private static void iconLine(int x, int y, int endX, int endY, int color)
    {
        // One dot per pixel along the longer axis, e.g. (5, 0) to (10, 3) takes 5 steps and 6
        // dots.
        int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y));

        for (int i = 0; i <= steps; i++)
        {
            // The float cast avoids integer division before rounding.
            int px = Math.round(x + (float) (endX - x) * i / steps);
            int py = Math.round(y + (float) (endY - y) * i / steps);

            Gui.func_73734_a(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Draw the open/close arrow, rotated by the openness
     */
    static void drawArrow(int x, int y, double openness, int color)
    {
        // Openness 0 points the tip right (+x) and 1 rotates it a quarter turn to point down.
        double angle = openness * Math.PI / 2.0D;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();

        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Texturing is off so the triangle uses only vertex colors, and it is turned back on below
        // for later GUI drawing.
        GlStateManager.func_179090_x();
        buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);

        vertex(buffer, x - 2.0D * cos - 3.0D * sin, y - 2.0D * sin + 3.0D * cos, color);
        vertex(buffer, x + 3.0D * cos, y + 3.0D * sin, color);
        vertex(buffer, x - 2.0D * cos + 3.0D * sin, y - 2.0D * sin - 3.0D * cos, color);

        tessellator.func_78381_a();
        GlStateManager.func_179098_w();
    }

    private static void vertex(BufferBuilder buffer, double x, double y, int color)
    {
        // Channels are unpacked as ARGB; the unsigned shift takes the alpha set by alpha(), so a
        // plain RGB color has zero alpha.
        buffer.func_181662_b(x, y, 0.0D).func_181669_b(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24 & 0xFF).func_181675_d();
    }

    /**
     * Clip the text to fit into the width from the right side
     */
    static String trimRight(FontRenderer font, String text, int maxWidth)
    {
        if (maxWidth <= 0)
        {
            return "";
        }

        if (font.func_78256_a(text) <= maxWidth)
        {
            return text;
        }

        int ellipsis = font.func_78256_a("...");

        // When even the ellipsis does not fit, nothing is shown.
        if (maxWidth < ellipsis)
        {
            return "";
        }

        return font.func_78269_a(text, maxWidth - ellipsis) + "...";
    }

    /**
     * Clip the text to fit into the width from the left side —
     * so that the end of the text stays visible
     */
    static String trimLeft(FontRenderer font, String text, int maxWidth)
    {
        if (maxWidth <= 0)
        {
            return "";
        }

        if (font.func_78256_a(text) <= maxWidth)
        {
            return text;
        }

        int ellipsis = font.func_78256_a("...");

        if (maxWidth < ellipsis)
        {
            return "";
        }

        // The reversed trim keeps the end of the text that fits after the ellipsis.
        return "..." + font.func_78262_a(text, maxWidth - ellipsis, true);
    }
}
