/*
 * Shows a model's bones, and optionally their cubes, as a scrollable tree panel with search,
 * collapse arrows and eased scrolling. The model's bones are loaded into a BoneTree, whose rows
 * carry content-space y, height and opacity; refreshRows caches them and sizes the scroll area.
 * Each draw advances the tree's animations by the frame time, rebuilds the rows and eases
 * animatedScroll toward targetScroll before drawing. Mouse and key input select or toggle nodes
 * through the tree, and selection changes are passed to the callback as node ids.
 */
package braridor.chameleon.metamorph.editor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import braridor.chameleon.lib.data.model.Model;
import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.IFocusedGuiElement;
import braridor.mclib.client.gui.framework.elements.buttons.GuiToggleElement;
import braridor.mclib.client.gui.framework.elements.input.GuiTextElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.framework.elements.utils.GuiDraw;
import braridor.mclib.client.gui.utils.ScrollArea;
import braridor.mclib.client.gui.utils.keys.IKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Dense, search-capable tree used for both bones and cubes.
 */
public class GuiBoneTreeElement extends GuiElement implements IFocusedGuiElement
{
    /**
     * Title bar height; the cubes toggle at y 25 lies inside it. SEARCH is added below it only
     * while the search field is visible, and FOOTER is the bottom strip that shows the selected
     * path.
     */
    private static final int HEADER = 48;
    private static final int SEARCH = 24;
    private static final int FOOTER = 18;
    /**
     * Icon tints; drawRow uses the first for roots and picks the rest by the hash of a node's
     * top-level branch.
     */
    private static final int[] COLORS = {0x8DD9ED, 0xEFCF81, 0xEBA3C5, 0xBCA8EE};

    public final BoneTree tree = new BoneTree();
    public final GuiTextElement search;
    public final GuiToggleElement cubes;

    /**
     * Its scroll value is rewritten from animatedScroll on every frame, so it holds the rounded
     * offset that is on screen.
     */
    private final ScrollArea scroll = new ScrollArea(BoneTree.ROW_HEIGHT);
    private final Consumer<String> callback;
    /**
     * Starts empty so that rowAt and draw work before any model is set.
     */
    private List<BoneTree.Row> rows = Collections.emptyList();
    private Model model;
    private boolean focused;
    /**
     * Time of the previous draw in nanoseconds; zero makes the next frame's dt zero.
     */
    private long lastFrame;
    /**
     * Content-space offset the view should settle at; animatedScroll eases toward it in draw.
     */
    private double targetScroll;
    private double animatedScroll;
    /**
     * Set when the selection must be scrolled into view; it stays set until revealSelection finds
     * the selected row in a viewport with height.
     */
    private boolean revealPending;
    /**
     * Per-frame fade factor, 1 - e^(-20·dt), that drawRow uses for highlights.
     */
    private double frameBlend;
    /**
     * Per node, the fade amounts [selected, hovered] from 0 to 1; cleared whenever the node set is
     * rebuilt.
     */
    private final Map<BoneTree.Node, double[]> highlights = new HashMap<BoneTree.Node, double[]>();

    public GuiBoneTreeElement(Minecraft mc, Consumer<String> callback)
    {
        super(mc);
        this.callback = callback;
        this.scroll.scrollbarWidth = 3;
        this.scroll.scrollSpeed = 40;
        // A selected cube disappears when cubes are hidden, so its parent bone's id is kept and
        // selected after the rebuild.
        this.cubes = new GuiToggleElement(mc, IKey.lang("chameleon.gui.editor.cubes.show"), (toggle) ->
        {
            BoneTree.Node selected = this.tree.selected();
            String fallback = selected != null && selected.cube ? selected.parent.id : null;

            this.tree.showCubes(toggle.isToggled());
            this.tree.setBones(this.model == null ? Collections.emptyList() : this.model.bones);
            this.highlights.clear();
            this.refreshRows();

            if (fallback != null && !toggle.isToggled())
            {
                this.select(this.tree.get(fallback));
            }
        });

        this.cubes.flex().relative(this).x(9).y(25).w(1F, -18).h(20);
        this.add(this.cubes);

        // Each search edit refilters and resets both scroll values, so the list jumps to the top
        // instead of easing there.
        this.search = new GuiTextElement(mc, (text) ->
        {
            this.tree.filter(text);
            this.scroll.scroll = 0;
            this.targetScroll = this.animatedScroll = 0;
            this.refreshRows();
        });
        this.search.background(false);
        this.search.flex().relative(this).x(9).y(50).w(1F, -18).h(20);
        this.search.tooltip(IKey.lang("chameleon.gui.editor.bones.search"));
        this.add(this.search);
    }

    public void setModel(Model model)
    {
        // Passing the same instance keeps the filter, expansion and scroll as they are.
        if (this.model == model)
        {
            return;
        }

        this.model = model;
        this.tree.setBones(Collections.emptyList());
        this.tree.filter("");
        this.search.setText("");
        this.tree.setBones(model == null ? Collections.emptyList() : model.bones);
        this.highlights.clear();
        this.scroll.scroll = 0;
        this.targetScroll = this.animatedScroll = 0;
        // Makes the next draw's dt zero, so no animation step spans the model change.
        this.lastFrame = 0;
        this.refreshRows();
    }

    public String getCurrentFirst()
    {
        return this.tree.selected() == null ? null : this.tree.selected().id;
    }

    public void setCurrentScroll(String bone)
    {
        // The bone is selected by id; if tree.select returns false, nothing else changes.
        if (!this.tree.select(bone, true))
        {
            return;
        }

        // The tree is no longer filtering but the box still holds text, so the text is cleared to
        // match.
        if (!this.tree.isFiltering() && !this.search.field.func_146179_b().isEmpty())
        {
            this.search.setText("");
        }

        this.refreshRows();
        // The flag stays set if the viewport has no height yet; resize and draw retry the reveal.
        this.revealPending = true;
        this.revealSelection();
    }

    private void refreshRows()
    {
        this.rows = this.tree.rows();
        BoneTree.Row last = this.rows.isEmpty() ? null : this.rows.get(this.rows.size() - 1);

        // Content height is the bottom of the last row, rounded up. The target is clamped to [0,
        // height - view]; e.g. a last row at y 180 of height 20 in a 120 px view caps the target
        // at 80.
        this.scroll.scrollSize = last == null ? 0 : (int) Math.ceil(last.y + last.height);
        this.targetScroll = Math.max(0, Math.min(this.targetScroll, Math.max(0, this.scroll.scrollSize - this.scroll.h)));
    }

    private void revealSelection()
    {
        // With no viewport height nothing can be revealed yet, so revealPending stays set.
        if (this.scroll.h <= 0)
        {
            return;
        }

        for (BoneTree.Row row : this.rows)
        {
            if (row.node == this.tree.selected())
            {
                // Scrolls the least amount needed: up to the row's top, or down until its bottom
                // fits. E.g. a row at y 200 of height 20 in a 120 px view moves the target from 0
                // to 100.
                if (row.y < this.targetScroll) this.targetScroll = row.y;
                if (row.y + row.height > this.targetScroll + this.scroll.h)
                    this.targetScroll = row.y + row.height - this.scroll.h;

                this.targetScroll = Math.max(0, this.targetScroll);
                this.revealPending = false;
                break;
            }
        }
    }

    @Override
    public void resize()
    {
        super.resize();

        // Below 100 px the search is hidden, and any active filter is cleared so the tree is not
        // left filtered with no box to change it.
        boolean roomy = this.area.h >= 100;

        if (!roomy && this.tree.isFiltering())
        {
            this.tree.filter("");
            this.search.setText("");
        }

        this.search.setVisible(roomy);

        // Rows start below the header and the search strip, capped at the area height. E.g. height
        // 150 with search gives a top of 72 and a viewport 60 px high.
        int top = Math.min(this.area.h, HEADER + (roomy ? SEARCH : 0));

        this.scroll.set(this.area.x + 4, this.area.y + top, Math.max(0, this.area.w - 8), Math.max(0, this.area.h - top - FOOTER));
        this.refreshRows();

        if (this.revealPending) this.revealSelection();
    }

    private int indent(BoneTree.Node node)
    {
        // 12 px per depth, capped so that at least 75 px of viewport width stay free for the
        // arrow, icon and text.
        return Math.min(node.depth * 12, Math.max(0, this.scroll.w - 75));
    }

    private BoneTree.Row rowAt(GuiContext context)
    {
        // The scrollbar strip on the right never maps to a row.
        if (!this.scroll.isInside(context) || context.mouseX >= this.scroll.ex() - this.scroll.getScrollbarWidth())
        {
            return null;
        }

        // Mouse y in content space, using the offset that is actually drawn.
        double y = context.mouseY - this.scroll.y + this.animatedScroll;

        for (BoneTree.Row row : this.rows)
        {
            // Rows faded to 0.6 or less, or under a collapsed ancestor, don't take clicks while
            // they animate out.
            if (row.opacity > 0.6 && !this.hiddenByCollapsedParent(row.node) && y >= row.y && y < row.y + row.height)
            {
                return row;
            }
        }

        return null;
    }

    private void select(BoneTree.Node node)
    {
        // Null is ignored, and the callback runs only when tree.select returns true.
        if (node != null && this.tree.select(node.id, false) && this.callback != null)
        {
            this.callback.accept(node.id);
        }
    }

    private void toggle(BoneTree.Node node)
    {
        // When tree.toggle returns true, the callback gets the current selection's id; rows
        // refresh either way.
        if (this.tree.toggle(node) && this.callback != null)
        {
            this.callback.accept(this.tree.selected().id);
        }
        this.refreshRows();
    }

    public void expandAll(boolean expanded)
    {
        // Ignored while filtering; drawHeaderButton greys the buttons to match.
        if (this.tree.isFiltering())
        {
            return;
        }

        if (this.tree.expandAll(expanded) && this.callback != null)
        {
            this.callback.accept(this.tree.selected().id);
        }
        this.refreshRows();
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        // Found before the children are asked, so a right click selects the row even when a child
        // takes the event.
        BoneTree.Row row = this.rowAt(context);

        if (row != null && context.mouseButton == 1)
        {
            this.select(row.node);
        }

        if (super.mouseClicked(context)) return true;
        if (!this.area.isInside(context) || !this.isEnabled()) return false;
        if (context.mouseButton != 0) return false;

        context.focus(this);

        // The last 46 px of the header hold two buttons: the left one expands all and the right
        // one collapses all, matching drawHeaderButton at ex-44 and ex-22.
        if (context.mouseY < this.area.y + HEADER && context.mouseX >= this.area.ex() - 46)
        {
            this.expandAll(context.mouseX < this.area.ex() - 24);
            return true;
        }

        // The scrollbar gets the click before the rows.
        if (this.scroll.mouseClicked(context)) return true;

        if (row != null)
        {
            // The arrow sits in the first 12 px after the indent; a click there on a node with
            // children toggles it instead of selecting it.
            int arrowX = this.scroll.x + 6 + this.indent(row.node);

            if (!row.node.children.isEmpty() && context.mouseX < arrowX + 12)
            {
                this.toggle(row.node);
            }
            else
            {
                this.select(row.node);
            }
        }

        // Any left click inside the area is consumed, even if it hits no row.
        return true;
    }

    @Override
    public boolean mouseScrolled(GuiContext context)
    {
        if (super.mouseScrolled(context)) return true;
        if (!this.scroll.isInside(context)) return this.area.isInside(context);

        // Starts from the target rather than the half-eased offset, so quick wheel ticks add up;
        // the result becomes the new target.
        this.scroll.scrollTo((int) Math.round(this.targetScroll));
        this.scroll.mouseScroll(context);

        this.targetScroll = this.scroll.scroll;
        return true;
    }

    @Override
    public void mouseReleased(GuiContext context)
    {
        // The scroll area is told first so a scrollbar drag ends.
        this.scroll.mouseReleased(context);
        super.mouseReleased(context);
    }

    @Override
    public boolean keyTyped(GuiContext context)
    {
        if (super.keyTyped(context)) return true;

        // F with GuiScreen's modifier check moves focus to the search field and selects its text.
        if (this.focused && this.search.isVisible() && context.keyCode == Keyboard.KEY_F && GuiScreen.func_146271_m())
        {
            context.focus(this.search);
            this.search.selectAll(context);
            return true;
        }

        if (!this.focused || this.tree.selected() == null)
        {
            return false;
        }

        BoneTree.Node node = this.tree.selected();

        switch (context.keyCode)
        {
            case Keyboard.KEY_UP:
            case Keyboard.KEY_DOWN:
                // Walks the rows that rowAt would also accept. previous is the last one before the
                // selection, so Up at the top passes null, which select ignores; Down selects the
                // next accepted row, and at the end nothing happens.
                BoneTree.Node previous = null;
                boolean next = false;
                for (BoneTree.Row row : this.rows)
                {
                    if (row.opacity <= 0.6 || this.hiddenByCollapsedParent(row.node))
                    {
                        continue;
                    }

                    if (next) { this.select(row.node); break; }
                    if (row.node == node)
                    {
                        if (context.keyCode == Keyboard.KEY_UP)
                        {
                            this.select(previous);
                            return true;
                        }
                        next = true;
                    }
                    previous = row.node;
                }
                return true;
            case Keyboard.KEY_LEFT:
                // An expanded node with children collapses, except while filtering; otherwise the
                // parent is selected.
                if (node.expanded && !node.children.isEmpty() && !this.tree.isFiltering()) this.toggle(node);
                else if (node.parent != null) this.select(node.parent);
                return true;
            case Keyboard.KEY_RIGHT:
                // A collapsed parent expands; an expanded one, or any parent while filtering,
                // selects its first child row. Leaves do nothing, but the key is still consumed.
                if (!node.children.isEmpty())
                {
                    if (node.expanded || this.tree.isFiltering())
                    {
                        for (BoneTree.Row row : this.rows)
                        {
                            if (row.node.parent == node) { this.select(row.node); break; }
                        }
                    }
                    else this.toggle(node);
                }
                return true;
        }

        return false;
    }

    private boolean hiddenByCollapsedParent(BoneTree.Node node)
    {
        // Filtering shows matches whatever their expansion state.
        if (this.tree.isFiltering()) return false;
        for (BoneTree.Node parent = node.parent; parent != null; parent = parent.parent)
            if (!parent.expanded) return true;
        return false;
    }

    @Override public boolean isFocused() { return this.focused; }

    @Override public void focus(GuiContext context) { this.focused = true; }

    @Override public void unfocus(GuiContext context) { this.focused = false; }

    /**
     * No text to select, so these do nothing.
     */
    @Override public void selectAll(GuiContext context) { }

    @Override public void unselect(GuiContext context) { }

    @Override
    public void draw(GuiContext context)
    {
        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.05 so that a stall doesn't make animations
        // jump.
        double dt = this.lastFrame == 0 ? 0 : Math.min(0.05, (now - this.lastFrame) / 1000000000D);
        this.lastFrame = now;
        // E.g. dt 0.05 gives 1 - e^-1 ≈ 0.63, the share of the remaining gap each highlight closes
        // this frame.
        this.frameBlend = 1 - Math.exp(-dt * 20);

        this.tree.advance(dt);
        // Rows are rebuilt every frame because the tree's animation changes their positions and
        // opacities.
        this.refreshRows();

        if (this.revealPending) this.revealSelection();
        // Keeps the drawn offset inside the range when the content has shrunk.
        this.animatedScroll = Math.min(this.animatedScroll, Math.max(0, this.scroll.scrollSize - this.scroll.h));

        if (this.scroll.dragging)
        {
            // While the scrollbar is dragged, both values snap to it with no easing.
            this.scroll.drag(context);
            this.targetScroll = this.animatedScroll = this.scroll.scroll;
        }
        else
        {
            // Exponential ease at rate 22/s; e.g. a 100 px gap with dt 0.05 closes by about 67 px,
            // and a gap under 0.1 px snaps shut.
            this.animatedScroll += (this.targetScroll - this.animatedScroll) * (1 - Math.exp(-dt * 22));

            if (Math.abs(this.targetScroll - this.animatedScroll) < 0.1)
            {
                this.animatedScroll = this.targetScroll;
            }

            this.scroll.scroll = (int) Math.round(this.animatedScroll);
        }

        // Reset each frame; the hovered row or a header button sets it again.
        this.tooltip = null;
        this.area.draw(0xF0181D28);
        GuiDraw.drawVerticalGradientRect(this.area.x, this.area.y, this.area.ex(), this.area.y + Math.min(HEADER, this.area.h), 0xFF293241, 0xFF222A38);
        this.font.func_78276_b(IKey.lang("chameleon.gui.editor.bones.title").get(), this.area.x + 9, this.area.y + 8, 0xFFE3EAF5);

        String count = Integer.toString(this.tree.size());
        // Right-aligned 52 px from the edge, left of the buttons, and skipped if it would come
        // within 65 px of the left edge where the title is.
        int countX = this.area.ex() - 52 - this.font.func_78256_a(count);

        if (countX > this.area.x + 65)
        {
            this.font.func_78276_b(count, countX, this.area.y + 8, 0xFF8C9AB1);
        }

        this.drawHeaderButton(context, this.area.ex() - 44, true);
        this.drawHeaderButton(context, this.area.ex() - 22, false);

        if (this.search.isVisible())
        {
            Gui.func_73734_a(this.area.x + 6, this.area.y + HEADER + 2, this.area.ex() - 6, this.area.y + HEADER + SEARCH - 2, 0xFF111722);
            Gui.func_73734_a(this.area.x + 6, this.area.y + HEADER + SEARCH - 3, this.area.ex() - 6, this.area.y + HEADER + SEARCH - 2, this.search.isFocused() ? 0xFF76BDD5 : 0xFF344052);
        }

        BoneTree.Row hover = this.rowAt(context);

        if (hover != null)
        {
            this.tooltip(IKey.str(hover.node.path()));
        }

        // The outer scissor clips to the viewport, and each visible row adds its own clip to its
        // current height; finally blocks undo both.
        GuiDraw.scissor(this.scroll.x, this.scroll.y, this.scroll.w, this.scroll.h, context);

        try
        {
            for (BoneTree.Row row : this.rows)
            {
                // Rows are placed on screen with the drawn offset, and those wholly outside the
                // viewport are skipped.
                int y = this.scroll.y + (int) Math.round(row.y - this.animatedScroll);
                int bottom = this.scroll.y + (int) Math.round(row.y + row.height - this.animatedScroll);

                if (bottom > this.scroll.y && y < this.scroll.ey())
                {
                    GuiDraw.scissor(this.scroll.x, y, this.scroll.w, Math.max(0, bottom - y), context);
                    try { this.drawRow(row, y, bottom, hover == row); }
                    finally { GuiDraw.unscissor(context); }
                }
            }

            if (this.rows.isEmpty())
            {
                this.font.func_78276_b(this.font.func_78269_a(IKey.lang("chameleon.gui.editor.bones.empty").get(), Math.max(0, this.scroll.w - 12)), this.scroll.x + 6, this.scroll.y + 8, 0xFF929FB2);
            }

            this.scroll.drawScrollbar();
        }
        finally
        {
            GuiDraw.unscissor(context);
        }

        if (this.area.h > HEADER + FOOTER)
        {
            // Shows the selected path, or a hint if nothing is selected; a path too wide keeps its
            // right end behind "...".
            Gui.func_73734_a(this.area.x + 4, this.area.ey() - FOOTER, this.area.ex() - 4, this.area.ey() - FOOTER + 1, 0xFF30394A);
            String path = this.tree.selected() == null ? IKey.lang("chameleon.gui.editor.bones.hint").get() : this.tree.selected().path();
            int width = Math.max(0, this.area.w - 16);

            if (this.font.func_78256_a(path) > width)
            {
                path = "..." + this.font.func_78262_a(path, Math.max(0, width - this.font.func_78256_a("...")), true);
            }

            this.font.func_78276_b(path, this.area.x + 8, this.area.ey() - 12, 0xFF97A8C0);
        }

        // Children draw after the background so the toggle and search field stay on top.
        super.draw(context);

        // Placeholder over an empty search field that doesn't have focus.
        if (this.search.isVisible() && this.search.field.func_146179_b().isEmpty() && !this.search.isFocused())
        {
            this.font.func_78276_b(this.font.func_78269_a(IKey.lang("chameleon.gui.editor.bones.search").get(), Math.max(0, this.search.area.w)), this.search.area.x, this.search.area.y + 6, 0xFF76869D);
        }
    }

    private void drawHeaderButton(GuiContext context, int x, boolean expand)
    {
        // 20 px hit box. While filtering, the hover fill is dropped and the glyph greyed, but the
        // tooltip still shows.
        boolean hover = context.mouseX >= x && context.mouseX < x + 20 && context.mouseY >= this.area.y + 2 && context.mouseY < this.area.y + HEADER - 2;

        if (hover && !this.tree.isFiltering())
            Gui.func_73734_a(x, this.area.y + 3, x + 18, this.area.y + 21, 0xFF3B4A61);

        int color = this.tree.isFiltering() ? 0xFF566275 : 0xFFA9C5DA;

        Gui.func_73734_a(x + 5, this.area.y + 11, x + 13, this.area.y + 13, color);
        // The horizontal bar alone is the collapse glyph; expand adds a vertical bar.
        if (expand) Gui.func_73734_a(x + 8, this.area.y + 8, x + 10, this.area.y + 16, color);

        if (hover) this.tooltip(IKey.lang("chameleon.gui.editor.bones." + (expand ? "expand" : "collapse")));
    }

    private void drawRow(BoneTree.Row row, int y, int bottom, boolean hovered)
    {
        BoneTree.Node node = row.node;
        boolean selected = this.tree.selected() == node;
        double opacity = row.opacity;
        double[] highlight = this.highlights.computeIfAbsent(node, (k) -> new double[2]);

        // Each fade moves by frameBlend toward 1 or 0; e.g. with 0.63, a newly selected row
        // reaches 0.63 on its first frame.
        highlight[0] += ((selected ? 1 : 0) - highlight[0]) * this.frameBlend;
        highlight[1] += ((hovered ? 1 : 0) - highlight[1]) * this.frameBlend;

        if (highlight[1] > 0.01)
        {
            // Stops 4 px short of the right edge, leaving the scrollbar column clear.
            Gui.func_73734_a(this.scroll.x + 1, y + 1, this.scroll.ex() - 4, bottom, alpha(0x293345, opacity * highlight[1]));
        }

        if (highlight[0] > 0.01)
        {
            GuiDraw.drawHorizontalGradientRect(this.scroll.x, y, this.scroll.ex() - 4, bottom, alpha(0x38546D, opacity * highlight[0]), alpha(0x283D55, opacity * highlight[0]));
            Gui.func_73734_a(this.scroll.x, y + 2, this.scroll.x + 2, Math.max(y + 2, bottom - 2), alpha(0x87D9EF, opacity * highlight[0]));
        }

        int x = this.scroll.x + 6 + this.indent(node);

        // One guide line per ancestor level, 12 px apart, stopping where the indent was capped.
        for (int depth = 0; depth < node.depth && depth * 12 < this.indent(node); depth++)
            Gui.func_73734_a(this.scroll.x + 9 + depth * 12, y, this.scroll.x + 10 + depth * 12, bottom, alpha(0x374152, opacity * 0.7));

        if (!node.children.isEmpty())
        {
            // openness 0 points the arrow right and 1 turns it 90° down; filtering draws every
            // parent fully open.
            this.drawArrow(x + 4, y + 10, this.tree.isFiltering() ? 1 : node.openness, alpha(0xA6B6CE, opacity));
        }

        // The whole subtree under a top-level bone shares a tint; floorMod keeps negative hashes
        // in range.
        int color = node.parent == null ? COLORS[0] : COLORS[Math.floorMod(this.branch(node).id.hashCode(), COLORS.length)];

        if (node.cube)
        {
            this.drawCubeIcon(x + 12, y + 4, alpha(color, opacity));
        }
        else
        {
            Gui.func_73734_a(x + 13, y + 6, x + 18, y + 8, alpha(color, opacity));
            Gui.func_73734_a(x + 13, y + 8, x + 23, y + 14, alpha(color, opacity));
        }

        int textX = x + 28;
        String count = node.children.isEmpty() ? "" : Integer.toString(node.children.size());
        int countWidth = count.isEmpty() ? 0 : this.font.func_78256_a(count) + 9;
        // Room for the name between the icon and the right-aligned child count plus a 9 px gap.
        int width = Math.max(0, this.scroll.ex() - 8 - textX - countWidth);
        // Cube rows show the localised cube word, then the label without its first five
        // characters.
        String name = node.cube ? IKey.lang("chameleon.gui.editor.cubes.cube").get() + " " + node.label.substring(5) : node.label;

        if (this.font.func_78256_a(name) > width)
        {
            name = this.font.func_78269_a(name, Math.max(0, width - this.font.func_78256_a("..."))) + "...";
        }

        // If not even "..." fits, the name is left out.
        if (width >= this.font.func_78256_a("..."))
        {
            this.font.func_78276_b(name, textX, y + 6, alpha(selected ? 0xFFFFFF : 0xD6DFEC, opacity));
        }

        if (!count.isEmpty() && width > 10)
        {
            this.font.func_78276_b(count, this.scroll.ex() - 8 - this.font.func_78256_a(count), y + 6, alpha(0x8C9CB3, opacity));
        }
    }

    private BoneTree.Node branch(BoneTree.Node node)
    {
        while (node.parent != null && node.parent.parent != null) node = node.parent;
        return node;
    }

    private void drawCubeIcon(int x, int y, int color)
    {
        // Nine 1 px lines draw a box in an 11 by 13 px cell: the top rhombus, three vertical edges
        // and the two bottom edges.
        this.iconLine(x + 5, y, x + 10, y + 3, color);
        this.iconLine(x + 10, y + 3, x + 5, y + 6, color);
        this.iconLine(x + 5, y + 6, x, y + 3, color);
        this.iconLine(x, y + 3, x + 5, y, color);
        this.iconLine(x, y + 3, x, y + 9, color);
        this.iconLine(x + 10, y + 3, x + 10, y + 9, color);
        this.iconLine(x + 5, y + 6, x + 5, y + 12, color);
        this.iconLine(x, y + 9, x + 5, y + 12, color);
        this.iconLine(x + 10, y + 9, x + 5, y + 12, color);
    }

    private void iconLine(int x, int y, int endX, int endY, int color)
    {
        // One pixel per step along the longer axis; e.g. (0,3) to (5,0) takes 5 steps, and the
        // second pixel is (1, round(2.4)) = (1,2).
        int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y));
        for (int i = 0; i <= steps; i++)
        {
            int px = Math.round(x + (float) (endX - x) * i / steps);
            int py = Math.round(y + (float) (endY - y) * i / steps);
            Gui.func_73734_a(px, py, px + 1, py + 1, color);
        }
    }

    private static int alpha(int rgb, double opacity)
    {
        // Opacity is clamped to 0..1 and put in the top byte over a 24-bit colour; e.g. 0.5 gives
        // alpha 128.
        int alpha = (int) Math.round(255 * Math.max(0, Math.min(1, opacity)));
        return alpha << 24 | rgb;
    }

    private void drawArrow(int x, int y, double openness, int color)
    {
        // Tip at 3 px along the angle, base 2 px behind it and ±3 px across it; at angle 0 that is
        // (x+3,y) with base points (x-2,y±3), pointing right.
        double angle = openness * Math.PI / 2;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();

        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Texturing is turned off for the plain coloured triangle and back on afterwards.
        GlStateManager.func_179090_x();
        buffer.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        this.vertex(buffer, x - 2 * cos - 3 * sin, y - 2 * sin + 3 * cos, color);
        this.vertex(buffer, x + 3 * cos, y + 3 * sin, color);
        this.vertex(buffer, x - 2 * cos + 3 * sin, y - 2 * sin - 3 * cos, color);
        tessellator.func_78381_a();
        GlStateManager.func_179098_w();
    }

    private void vertex(BufferBuilder buffer, double x, double y, int color)
    {
        // Splits the ARGB int into the bytes the position-colour format takes.
        buffer.func_181662_b(x, y, 0).func_181669_b((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24).func_181675_d();
    }
}
