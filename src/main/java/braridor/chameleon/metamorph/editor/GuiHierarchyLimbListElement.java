/*
 * Shows a string list either as a flat list, through the superclass, or as a collapsible,
 * searchable bone tree when hierarchy mode is on. Every change to the list contents rebuilds the
 * BoneTree from the list plus a child-to-parent map. Selection is kept in step both ways: list
 * selection changes push into the tree, and tree clicks or keys write back through
 * super.setCurrent and fire the callback. resize lays out the search bar, tree scroll area and
 * footer. draw advances tree animations, eases the scroll toward a target and paints each visible
 * row.
 */
package braridor.chameleon.metamorph.editor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.IFocusedGuiElement;
import braridor.mclib.client.gui.framework.elements.IGuiElement;
import braridor.mclib.client.gui.framework.elements.context.GuiContextMenu;
import braridor.mclib.client.gui.framework.elements.context.GuiSimpleContextMenu;
import braridor.mclib.client.gui.framework.elements.input.GuiTextElement;
import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.mclib.client.gui.framework.elements.utils.GuiDraw;
import braridor.mclib.client.gui.utils.Icons;
import braridor.mclib.client.gui.utils.ScrollArea;
import braridor.mclib.client.gui.utils.keys.IKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;

public class GuiHierarchyLimbListElement extends GuiStringListElement implements IFocusedGuiElement
{
    /**
     * Built from the list and parent map in rebuildTree, and cleared with an empty list in clear.
     */
    public final BoneTree tree = new BoneTree();
    public final GuiTextElement search;

    /**
     * Scroll area for the tree rows only; its bounds are set in layoutTreeParts, below the search
     * bar and above the footer.
     */
    private final ScrollArea treeScroll = new ScrollArea(BoneTree.ROW_HEIGHT);
    /**
     * Per-node state handed to BoneTreeDraw.drawRowBackground together with frameBlend; it is
     * emptied whenever the tree is rebuilt, so no entry outlives its node set.
     */
    private final Map<BoneTree.Node, double[]> highlights = new HashMap<>();

    /**
     * Snapshot of tree.rows(), refreshed by refreshRows; clicks, key navigation and drawing all
     * read this list rather than asking the tree again.
     */
    private List<BoneTree.Row> rows = Collections.emptyList();
    private Supplier<Map<String, String>> parentSupplier;
    private BooleanSupplier hierarchyCondition;
    /**
     * Parent map used when no parentSupplier is set; null input is always stored as an empty map.
     */
    private Map<String, String> lastParents = Collections.emptyMap();
    private boolean sortSiblings = true;
    private AdaptiveSide adaptiveSide = AdaptiveSide.NONE;
    /**
     * When false, every mouse, key and draw override defers straight to the flat-list superclass.
     */
    private boolean hierarchyActive;
    private boolean showBar;
    private boolean showFooter;
    private boolean focused;
    /**
     * Set for the duration of resize so that a mode change made during layout does not start a
     * nested resize.
     */
    private boolean resizing;

    /**
     * Nanosecond time of the previous hierarchy draw; 0 means the next frame uses a zero time
     * step.
     */
    private long lastFrame;
    /**
     * targetScroll is where the tree should scroll to, animatedScroll is the eased position
     * actually drawn; both are in pixels from the top of the row content.
     */
    private double targetScroll;
    private double animatedScroll;
    /**
     * Marks that the selected row still has to be scrolled into view, for example when the scroll
     * area had no height yet at selection time.
     */
    private boolean revealPending;
    /**
     * Blend factor for the current frame, 1 - exp(-20 * dt); at 60 frames per second it is about
     * 0.28.
     */
    private double frameBlend;

    public GuiHierarchyLimbListElement(Minecraft mc, Consumer<List<String>> callback)
    {
        super(mc, callback);
        this.treeScroll.scrollbarWidth = 3;
        this.treeScroll.scrollSpeed = 40;
        // Each edit of the search text refilters the tree and jumps back to the top, because the
        // old scroll offset has no meaning for the new row set.
        this.search = new GuiTextElement(mc, text -> {
            this.tree.filter(text);
            this.treeScroll.scroll = 0;
            this.targetScroll = this.animatedScroll = 0;
            this.refreshRows();
        });
        this.search.background(false);
        // The width reserves 43 pixels on the right; layoutTreeParts later resets this reserve to
        // 43 or 10 depending on whether the expand and collapse buttons are shown.
        this.search.flex().relative(this).x(5).y(3).w(1F, -43).h(16);
        this.search.tooltip(IKey.lang("chameleon.gui.editor.bones.search"));
        // Hidden until hierarchy mode is active and the element is large enough to show the bar.
        this.search.setVisible(false);
        this.add(this.search);
    }

    public GuiHierarchyLimbListElement adaptive(AdaptiveSide side)
    {
        // A null side becomes NONE, so applyAdaptiveWidth never has to check for null.
        this.adaptiveSide = side == null ? AdaptiveSide.NONE : side;

        return this;
    }

    public GuiHierarchyLimbListElement hierarchyCondition(BooleanSupplier condition)
    {
        this.hierarchyCondition = condition;

        return this;
    }

    /**
     * When set, the supplier is read on every rebuild and takes precedence over any map passed to
     * setParents.
     */
    public GuiHierarchyLimbListElement parentSupplier(Supplier<Map<String, String>> supplier, boolean sortSiblings)
    {
        this.parentSupplier = supplier;
        this.sortSiblings = sortSiblings;

        return this;
    }

    public boolean isHierarchyActive()
    {
        return this.hierarchyActive;
    }

    /**
     * Leaving hierarchy mode drops focus and the tooltip and clears any search filter, so
     * returning to the tree later starts unfiltered.
     */
    public void setHierarchyMode(boolean active)
    {
        boolean prev = this.hierarchyActive;

        this.hierarchyActive = active;

        if (!active)
        {
            this.focused = false;
            this.tooltip = null;
            this.search.setVisible(false);

            if (!this.search.field.func_146179_b().isEmpty())
            {
                this.search.setText("");
                this.tree.filter("");
            }
        }

        // A relayout is needed only on a real change; it is skipped while a resize is already
        // running or before the element has a width.
        if (prev != active && !this.resizing && this.area.w > 0)
        {
            this.resize();
        }
    }

    /**
     * Re-reads the condition and rebuilds. A fresh switch into tree mode needs a full resize for
     * the adaptive width; if the mode was already on, re-placing the tree parts is enough.
     */
    public void refreshHierarchy()
    {
        boolean prev = this.hierarchyActive;

        if (this.hierarchyCondition != null)
        {
            this.setHierarchyMode(this.hierarchyCondition.getAsBoolean());
        }

        if (this.hierarchyActive)
        {
            this.rebuildTree();

            if (!prev && !this.resizing && this.area.w > 0)
            {
                this.resize();
            }
            else
            {
                this.layoutTreeParts();
            }
        }
    }

    /**
     * Turns hierarchy mode on and then rebuilds; if a hierarchyCondition is set and returns false,
     * rebuildTree switches the mode back off and builds nothing.
     */
    public void setParents(Map<String, String> parents, boolean sortSiblings)
    {
        this.lastParents = parents != null ? parents : Collections.emptyMap();
        this.sortSiblings = sortSiblings;
        this.setHierarchyMode(true);
        this.rebuildTree();
        this.layoutTreeParts();
    }

    /**
     * Calls setHierarchyMode only on a change, so a stable condition never causes a relayout.
     */
    private boolean evaluateHierarchyCondition()
    {
        if (this.hierarchyCondition != null)
        {
            boolean active = this.hierarchyCondition.getAsBoolean();

            if (active != this.hierarchyActive)
            {
                this.setHierarchyMode(active);
            }
        }

        return this.hierarchyActive;
    }

    /**
     * Does nothing outside hierarchy mode. Otherwise it rebuilds the tree from the current list
     * and parent map, re-selects the list's first current entry, and queues a scroll to reveal it.
     */
    private void rebuildTree()
    {
        if (!this.evaluateHierarchyCondition())
        {
            return;
        }

        Map<String, String> parents = this.parentSupplier != null ? this.parentSupplier.get() : this.lastParents;

        this.lastParents = parents != null ? parents : Collections.emptyMap();
        this.tree.setHierarchy(this.list, this.lastParents, this.sortSiblings);
        this.highlights.clear();

        String currentId = this.getCurrentFirst();

        if (currentId == null)
        {
            this.tree.clearSelection();
        }
        else
        {
            // The true argument asks the tree to reveal the node, so the selected bone is not left
            // inside a collapsed branch.
            this.tree.select(currentId, true);
        }

        this.refreshRows();

        if (currentId != null)
        {
            this.revealPending = true;
            this.revealSelection();
        }
    }

    /**
     * Besides emptying the list, resets the filter, the tree, the scroll and the frame clock; with
     * lastFrame at 0 the next draw takes no animation step.
     */
    @Override
    public void clear()
    {
        super.clear();

        this.tree.filter("");

        if (!this.search.field.func_146179_b().isEmpty())
        {
            this.search.setText("");
        }

        this.tree.setHierarchy(Collections.emptyList(), null, false);
        this.highlights.clear();
        this.treeScroll.scroll = 0;
        this.targetScroll = this.animatedScroll = 0;
        this.lastFrame = 0;
        this.evaluateHierarchyCondition();
        this.refreshRows();
    }

    /**
     * Each content-changing override lets the superclass update the list first, because
     * rebuildTree reads this.list and the current selection.
     */
    @Override
    public void add(String element)
    {
        super.add(element);
        this.rebuildTree();
    }

    @Override
    public void add(Collection<String> elements)
    {
        super.add(elements);
        this.rebuildTree();
    }

    @Override
    public void replace(String element)
    {
        super.replace(element);
        this.rebuildTree();
    }

    @Override
    public void setList(List<String> list)
    {
        super.setList(list);
        this.rebuildTree();
    }

    @Override
    public void remove(String element)
    {
        super.remove(element);
        this.rebuildTree();
    }

    /**
     * Rebuilds only when the superclass reports that sorting happened, which avoids a redundant
     * rebuild.
     */
    @Override
    protected boolean sortElements()
    {
        boolean sorted = super.sortElements();

        if (sorted)
        {
            this.rebuildTree();
        }

        return sorted;
    }

    /**
     * Replacing the selection reveals the node in the tree; addIndex and toggleIndex below pass
     * false and do not scroll.
     */
    @Override
    public void setIndex(int index)
    {
        super.setIndex(index);
        this.syncTreeSelectionFromList(true);
    }

    @Override
    public void addIndex(int index)
    {
        super.addIndex(index);
        this.syncTreeSelectionFromList(false);
    }

    @Override
    public void toggleIndex(int index)
    {
        super.toggleIndex(index);
        this.syncTreeSelectionFromList(false);
    }

    @Override
    public void setCurrent(String element)
    {
        super.setCurrent(element);
        this.syncTreeSelectionFromList(true);
    }

    @Override
    public void setCurrent(List<String> elements)
    {
        super.setCurrent(elements);
        this.syncTreeSelectionFromList(true);
    }

    /**
     * Unlike setCurrent, this always queues a reveal, even when the tree does not report a change
     * for the node.
     */
    @Override
    public void setCurrentScroll(String element)
    {
        super.setCurrentScroll(element);

        if (this.hierarchyActive)
        {
            this.syncTreeSelectionFromList(true);
            this.revealPending = true;
            this.revealSelection();
        }
    }

    /**
     * Copies the list's first current entry into the tree. Rows are refreshed and, when reveal is
     * set, the view scrolls only if tree.select returns true.
     */
    private void syncTreeSelectionFromList(boolean reveal)
    {
        if (!this.hierarchyActive)
        {
            return;
        }

        String currentId = this.getCurrentFirst();

        if (currentId == null)
        {
            this.tree.clearSelection();
            return;
        }

        if (this.tree.select(currentId, reveal))
        {
            // With reveal set, once the tree reports it is not filtering, leftover search text is
            // removed so the field does not disagree with the rows shown.
            if (reveal && !this.tree.isFiltering() && !this.search.field.func_146179_b().isEmpty())
            {
                this.search.setText("");
            }

            this.refreshRows();

            if (reveal)
            {
                this.revealPending = true;
                this.revealSelection();
            }
        }
    }

    /**
     * The content height comes from the last row's bottom edge, and targetScroll is clamped into
     * range. For example, a last row at y 180 with height 20 gives scrollSize 200; with a view
     * height of 150, targetScroll is capped at 50.
     */
    private void refreshRows()
    {
        this.rows = this.tree.rows();

        BoneTree.Row last = this.rows.isEmpty() ? null : this.rows.get(this.rows.size() - 1);

        this.treeScroll.scrollSize = last == null ? 0 : (int) Math.ceil(last.y + last.height);
        this.targetScroll = Math.max(0, Math.min(this.targetScroll, Math.max(0, this.treeScroll.scrollSize - this.treeScroll.h)));
    }

    /**
     * Moves targetScroll only as far as needed to fit the selected row. For example, a row at y
     * 300 with height 20, a target of 100 and a view height of 150 gives 320 > 250, so the target
     * becomes 170. revealPending stays set if the view has no height or the row is not found.
     */
    private void revealSelection()
    {
        if (this.treeScroll.h <= 0)
        {
            return;
        }

        BoneTree.Node selected = this.tree.selected();

        if (selected == null)
        {
            return;
        }

        for (BoneTree.Row row : this.rows)
        {
            if (row.node == selected)
            {
                if (row.y < this.targetScroll)
                {
                    this.targetScroll = row.y;
                }

                if (row.y + row.height > this.targetScroll + this.treeScroll.h)
                {
                    this.targetScroll = row.y + row.height - this.treeScroll.h;
                }

                this.targetScroll = Math.max(0, this.targetScroll);
                this.revealPending = false;
                return;
            }
        }
    }

    /**
     * The try and finally block makes sure the resizing flag is cleared even if layout throws.
     */
    @Override
    public void resize()
    {
        this.resizing = true;

        try
        {
            super.resize();

            if (!this.hierarchyActive)
            {
                this.search.setVisible(false);
                return;
            }

            // The width is widened before the tree parts are placed, so the scroll area uses the
            // final bounds.
            this.applyAdaptiveWidth();
            this.layoutTreeParts();

            if (this.revealPending)
            {
                this.revealSelection();
            }
        }
        finally
        {
            this.resizing = false;
        }
    }

    /**
     * Widens the element up to MAX_ADAPTIVE_WIDTH but never narrows it. For example, with a width
     * of 100 and a parent width of 800: baseWidth is 110, 800 / 2 - 146 = 254, and min(165, 254) =
     * 165. RIGHT then moves x left by 65 so the right edge stays put, while LEFT keeps x and grows
     * to the right.
     */
    private void applyAdaptiveWidth()
    {
        GuiElement parent = this.getParent();

        if (this.adaptiveSide == AdaptiveSide.NONE || parent == null || parent.area.w <= 0)
        {
            return;
        }

        int baseWidth = Math.max(110, this.area.w);
        int safeMax = Math.min(MAX_ADAPTIVE_WIDTH, Math.max(baseWidth, parent.area.w / 2 - 146));

        if (safeMax <= this.area.w)
        {
            return;
        }

        if (this.adaptiveSide == AdaptiveSide.RIGHT)
        {
            this.area.x -= safeMax - this.area.w;
        }

        this.area.w = safeMax;
    }

    /**
     * The bar needs a width of at least 85 and a height of at least 66. The footer needs a height
     * of at least 138 and a real hierarchy.
     */
    private void layoutTreeParts()
    {
        this.showBar = this.area.w >= MIN_WIDTH_FOR_BAR && this.area.h >= MIN_HEIGHT_FOR_BAR;
        this.showFooter = this.area.h >= MIN_HEIGHT_FOR_FOOTER && this.tree.hasHierarchy();

        // When the bar is hidden its search field cannot be seen, so an active filter is dropped
        // instead of staying on with nothing showing it.
        if (!this.showBar && this.tree.isFiltering())
        {
            this.tree.filter("");
            this.search.setText("");
        }

        this.search.setVisible(this.showBar);

        if (this.showBar)
        {
            // Reserves 43 pixels on the right for the two compact buttons when there is a
            // hierarchy, and 10 otherwise.
            int buttonsWidth = this.tree.hasHierarchy() ? 43 : 10;

            this.search.flex().w(1F, -buttonsWidth).h(16);
            this.search.resize();
        }

        int top = this.showBar ? BAR_HEIGHT : 0;
        int bottomPad = this.showFooter ? FOOTER_HEIGHT : 0;

        // The tree area is inset 2 pixels on each side and sits between the bar and the footer;
        // sizes are floored at 0 for tiny elements.
        this.treeScroll.set(this.area.x + 2, this.area.y + top, Math.max(0, this.area.w - 4), Math.max(0, this.area.h - top - bottomPad));
        this.refreshRows();
    }

    /**
     * Narrow trees under 130 pixels use an 8 pixel indent per depth level, wider ones use 11.
     */
    private int stepWidth()
    {
        return this.treeScroll.w < 130 ? 8 : 11;
    }

    /**
     * The indent is capped so at least 58 pixels of width remain. For example, at a width of 120
     * the step is 8: depth 3 gives 24, while depth 10 would give 80 and is capped at 62.
     */
    private int indent(BoneTree.Node node)
    {
        return Math.min(node.depth * this.stepWidth(), Math.max(0, this.treeScroll.w - 58));
    }

    /**
     * Hit-tests the mouse against the rows in content coordinates, using the eased scroll that is
     * drawn. The scrollbar strip is excluded, as are rows that are mostly faded out or inside a
     * collapsed branch.
     */
    private BoneTree.Row rowAt(GuiContext context)
    {
        if (!this.treeScroll.isInside(context) || context.mouseX >= this.treeScroll.ex() - this.treeScroll.getScrollbarWidth())
        {
            return null;
        }

        double y = context.mouseY - this.treeScroll.y + this.animatedScroll;

        for (BoneTree.Row row : this.rows)
        {
            if (row.opacity > 0.6 && !this.hiddenByCollapsedParent(row.node) && y >= row.y && y < row.y + row.height)
            {
                return row;
            }
        }

        return null;
    }

    /**
     * Goes through super.setCurrent so the overriding setCurrent does not sync back into the tree
     * and reveal again; the tree selection is already set here.
     */
    private void selectNode(BoneTree.Node node)
    {
        if (node == null || !this.tree.select(node.id, false))
        {
            return;
        }

        super.setCurrent(node.id);

        if (this.callback != null)
        {
            this.callback.accept(this.getCurrent());
        }
    }

    /**
     * When the toggle reports true, the list takes the tree's selected node as its current entry,
     * or clears it if there is none, and the callback is told. Rows are refreshed either way so
     * the animation starts.
     */
    private void toggleNode(BoneTree.Node node)
    {
        if (this.tree.toggle(node))
        {
            BoneTree.Node selected = this.tree.selected();

            super.setCurrent(selected == null ? null : selected.id);

            if (this.callback != null)
            {
                this.callback.accept(this.getCurrent());
            }
        }

        this.refreshRows();
    }

    /**
     * Ignored while filtering. On a true result, the list selection and the callback follow the
     * tree's selection, as in toggleNode.
     */
    public void expandAll(boolean expanded)
    {
        if (this.tree.isFiltering())
        {
            return;
        }

        if (this.tree.expandAll(expanded))
        {
            BoneTree.Node selected = this.tree.selected();

            super.setCurrent(selected == null ? null : selected.id);

            if (this.callback != null)
            {
                this.callback.accept(this.getCurrent());
            }
        }

        this.refreshRows();
    }

    @Override
    public GuiContextMenu createContextMenu(GuiContext context)
    {
        // The expand and collapse actions are added only in hierarchy mode with a real hierarchy.
        // If the superclass returned another kind of menu, that menu is returned unchanged.
        GuiContextMenu menu = super.createContextMenu(context);

        if (!this.hierarchyActive || !this.tree.hasHierarchy())
        {
            return menu;
        }

        GuiSimpleContextMenu target;

        if (menu instanceof GuiSimpleContextMenu)
        {
            target = (GuiSimpleContextMenu) menu;
        }
        else if (menu == null)
        {
            target = new GuiSimpleContextMenu(this.mc).shadow();
        }
        else
        {
            return menu;
        }

        target.action(Icons.MAXIMIZE, IKey.lang("chameleon.gui.editor.bones.expand"), () -> this.expandAll(true));
        target.action(Icons.MINIMIZE, IKey.lang("chameleon.gui.editor.bones.collapse"), () -> this.expandAll(false));

        return target;
    }

    @Override
    public boolean mouseClicked(GuiContext context)
    {
        if (!this.hierarchyActive)
        {
            return super.mouseClicked(context);
        }

        // The hovered row is resolved before children get the click, so the right-click selection
        // below happens first.
        BoneTree.Row row = this.rowAt(context);

        /* Right click selects the hovered bone before the context menu opens */
        if (row != null && context.mouseButton == 1)
        {
            this.selectNode(row.node);
        }

        // Children such as the search field are offered the click before the tree handles it.
        if (this.dispatchChild((child) -> child.mouseClicked(context)))
        {
            return true;
        }

        if (!context.awaitsRightClick && this.area.isInside(context) && context.mouseButton == 1 && !context.hasContextMenu())
        {
            GuiContextMenu menu = this.createContextMenu(context);

            if (menu != null)
            {
                context.setContextMenu(menu);

                return true;
            }
        }

        // A left click takes focus; any other button inside the area, once the context menu has
        // had its chance, is not consumed here.
        if (this.area.isInside(context) && this.isEnabled())
        {
            if (context.mouseButton == 0)
            {
                context.focus(this);
            }
            else
            {
                return false;
            }

            // The rightmost 36 pixels of the bar hold the buttons: x below ex - 19 hits expand,
            // and the rest hits collapse.
            if (this.showBar && this.tree.hasHierarchy() && context.mouseY < this.area.y + BAR_HEIGHT && context.mouseX >= this.area.ex() - 36)
            {
                this.expandAll(context.mouseX < this.area.ex() - 19);

                return true;
            }

            if (this.treeScroll.mouseClicked(context))
            {
                return true;
            }

            if (row != null)
            {
                // The arrow hit zone covers the first 12 pixels after the row's indent and applies
                // only to rows that have children.
                int arrowX = this.treeScroll.x + 4 + this.indent(row.node);

                /* Clicking the arrow toggles the branch, anywhere else selects the bone */
                if (!row.node.children.isEmpty() && context.mouseX < arrowX + 12)
                {
                    this.toggleNode(row.node);
                }
                else
                {
                    this.selectNode(row.node);
                }
            }

            // A click anywhere inside the area is consumed, even on empty space below the rows.
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(GuiContext context)
    {
        if (!this.hierarchyActive)
        {
            return super.mouseScrolled(context);
        }

        if (this.dispatchChild((child) -> child.mouseScrolled(context)))
        {
            return true;
        }

        // A wheel event inside the element but outside the tree area is consumed without
        // scrolling.
        if (!this.treeScroll.isInside(context))
        {
            return this.area.isInside(context);
        }

        // The scroll area starts from the target rather than the eased position, so quick wheel
        // steps build on each other before the animation catches up; the result becomes the new
        // target.
        this.treeScroll.scrollTo((int) Math.round(this.targetScroll));
        this.treeScroll.mouseScroll(context);
        this.targetScroll = this.treeScroll.scroll;

        return true;
    }

    @Override
    public void mouseReleased(GuiContext context)
    {
        if (!this.hierarchyActive)
        {
            super.mouseReleased(context);

            return;
        }

        // Ends any scrollbar drag. The release is then sent to every enabled child, since the
        // lambda returns false and never stops the loop.
        this.treeScroll.mouseReleased(context);
        this.dispatchChild((child) -> {
            child.mouseReleased(context);

            return false;
        });
    }

    @Override
    public boolean keyTyped(GuiContext context)
    {
        if (!this.hierarchyActive)
        {
            return super.keyTyped(context);
        }

        if (this.dispatchChild((child) -> child.keyTyped(context)))
        {
            return true;
        }

        // Keybinds get the key after children but before tree navigation.
        if (this.keybinds != null && this.keybinds.check(context, this.area.isInside(context)))
        {
            return true;
        }

        // Jumps to the search field and selects its text, but only while the tree is focused and
        // the bar is shown.
        if (this.focused && this.search.isVisible() && context.keyCode == Keyboard.KEY_F && GuiScreen.func_146271_m())
        {
            context.focus(this.search);
            this.search.selectAll(context);

            return true;
        }

        BoneTree.Node node = this.tree.selected();

        // Arrow navigation needs focus and a selected node; without them the key is passed on.
        if (!this.focused || node == null)
        {
            return false;
        }

        switch (context.keyCode)
        {
            case Keyboard.KEY_LEFT:
                // Left collapses an expanded branch, though not while filtering; otherwise it
                // moves up to the parent. At a root it does nothing but still consumes the key.
                if (node.expanded && !node.children.isEmpty() && !this.tree.isFiltering())
                {
                    this.toggleNode(node);
                }
                else if (node.parent != null)
                {
                    this.selectNode(node.parent);
                }

                return true;
            case Keyboard.KEY_RIGHT:
                // Right expands a collapsed branch, or, if the branch is already open or the tree
                // is filtering, selects the first listed row whose parent is this node.
                if (!node.children.isEmpty())
                {
                    if (node.expanded || this.tree.isFiltering())
                    {
                        for (BoneTree.Row row : this.rows)
                        {
                            if (row.node.parent == node)
                            {
                                this.selectNode(row.node);

                                break;
                            }
                        }
                    }
                    else
                    {
                        this.toggleNode(node);
                    }
                }

                return true;
            case Keyboard.KEY_UP:
            case Keyboard.KEY_DOWN:
                // Walks only navigable rows, the same ones rowAt accepts. Up selects the row
                // before the current one; Up on the first row passes null, which selectNode
                // ignores. Down sets next and selects the following row; on the last row nothing
                // happens.
                BoneTree.Node previous = null;
                boolean next = false;

                for (BoneTree.Row row : this.rows)
                {
                    if (row.opacity <= 0.6 || this.hiddenByCollapsedParent(row.node))
                    {
                        continue;
                    }
                    if (next)
                    {
                        this.selectNode(row.node);

                        break;
                    }
                    if (row.node == node)
                    {
                        if (context.keyCode == Keyboard.KEY_UP)
                        {
                            this.selectNode(previous);

                            return true;
                        }

                        next = true;
                    }

                    previous = row.node;
                }

                return true;
        }

        return false;
    }

    /**
     * A node counts as hidden if any ancestor is collapsed; while filtering, nothing is treated as
     * hidden.
     */
    private boolean hiddenByCollapsedParent(BoneTree.Node node)
    {
        if (this.tree.isFiltering())
        {
            return false;
        }

        for (BoneTree.Node parent = node.parent; parent != null; parent = parent.parent)
        {
            if (!parent.expanded)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isFocused()
    {
        return this.hierarchyActive && this.focused;
    }

    /**
     * Focus is taken only in hierarchy mode; in flat mode the flag stays false.
     */
    @Override
    public void focus(GuiContext context)
    {
        if (this.hierarchyActive)
        {
            this.focused = true;
        }
    }

    @Override
    public void unfocus(GuiContext context)
    {
        this.focused = false;
    }

    /**
     * No text selection exists in the tree, so these focus-interface hooks do nothing.
     */
    @Override
    public void selectAll(GuiContext context)
    {
    }

    @Override
    public void unselect(GuiContext context)
    {
    }

    @Override
    public void draw(GuiContext context)
    {
        if (!this.hierarchyActive)
        {
            super.draw(context);

            return;
        }

        long now = System.nanoTime();
        // The time step is capped at 0.05 seconds so a long pause does not jump animations; the
        // first frame after a reset uses 0.
        double dt = this.lastFrame == 0 ? 0 : Math.min(0.05D, (now - this.lastFrame) / 1000000000D);

        this.lastFrame = now;
        this.frameBlend = 1D - Math.exp(-dt * 20D);
        // Tree animations advance before rows are refreshed, so this frame draws the updated row
        // positions and opacities.
        this.tree.advance(dt);
        this.refreshRows();

        if (this.revealPending)
        {
            this.revealSelection();
        }

        // Content can shrink, for example after collapsing, so the drawn scroll is pulled back
        // inside the new range first.
        this.animatedScroll = Math.min(this.animatedScroll, Math.max(0, this.treeScroll.scrollSize - this.treeScroll.h));

        // While dragging, the scrollbar position is applied directly to both values with no
        // easing.
        if (this.treeScroll.dragging)
        {
            this.treeScroll.drag(context);
            this.targetScroll = this.animatedScroll = this.treeScroll.scroll;
        }
        else
        {
            // Exponential easing: at 60 frames per second each frame covers about 31 percent of
            // the gap, and with dt capped at 0.05 about 67 percent. The position snaps once within
            // 0.1 pixel so the easing ends.
            this.animatedScroll += (this.targetScroll - this.animatedScroll) * (1D - Math.exp(-dt * 22D));

            if (Math.abs(this.targetScroll - this.animatedScroll) < 0.1D)
            {
                this.animatedScroll = this.targetScroll;
            }

            this.treeScroll.scroll = (int) Math.round(this.animatedScroll);
        }

        // The tooltip is reset each frame. The compact buttons set it first, and the row path
        // tooltip is used only if no button set one.
        this.tooltip = null;
        this.area.draw(0xF0181D28);

        if (this.showBar)
        {
            GuiDraw.drawVerticalGradientRect(this.area.x, this.area.y, this.area.ex(), this.area.y + BAR_HEIGHT, 0xFF293241, 0xFF222A38);
            Gui.func_73734_a(this.area.x, this.area.y + BAR_HEIGHT - 1, this.area.ex(), this.area.y + BAR_HEIGHT, 0xFF344052);

            int sx = this.search.area.x - 1;
            int sy = this.search.area.y;
            int sx2 = this.search.area.ex() + 1;
            int sy2 = this.search.area.ey();

            Gui.func_73734_a(sx, sy, sx2, sy2, 0xFF111722);
            Gui.func_73734_a(sx, sy2 - 1, sx2, sy2, this.search.isFocused() ? 0xFF76BDD5 : 0xFF344052);

            if (this.tree.hasHierarchy())
            {
                this.drawCompactButton(context, this.area.ex() - 35, true);
                this.drawCompactButton(context, this.area.ex() - 18, false);
            }
        }

        BoneTree.Row hover = this.rowAt(context);

        if (hover != null && this.tooltip == null)
        {
            this.tooltip(IKey.str(hover.node.path()));
        }

        // Outer clipping to the tree area; the finally block always removes it, even if a row
        // fails to draw.
        GuiDraw.scissor(this.treeScroll.x, this.treeScroll.y, this.treeScroll.w, this.treeScroll.h, context);

        try
        {
            for (BoneTree.Row row : this.rows)
            {
                int y = this.treeScroll.y + (int) Math.round(row.y - this.animatedScroll);
                int bottom = this.treeScroll.y + (int) Math.round(row.y + row.height - this.animatedScroll);

                // Rows wholly above or below the view are skipped.
                if (bottom <= this.treeScroll.y || y >= this.treeScroll.ey())
                {
                    continue;
                }

                // Each row gets its own clip to its current height, so rows whose animated height
                // is shrinking do not spill into their neighbours.
                GuiDraw.scissor(this.treeScroll.x, y, this.treeScroll.w, Math.max(0, bottom - y), context);

                try
                {
                    this.drawRow(row, y, bottom, hover == row);
                }
                finally
                {
                    GuiDraw.unscissor(context);
                }
            }

            if (this.rows.isEmpty())
            {
                String empty = this.font.func_78269_a(IKey.lang("chameleon.gui.editor.bones.empty").get(), Math.max(0, this.treeScroll.w - 10));

                this.font.func_78276_b(empty, this.treeScroll.x + 5, this.treeScroll.y + 6, 0xFF929FB2);
            }

            this.treeScroll.drawScrollbar();
        }
        finally
        {
            GuiDraw.unscissor(context);
        }

        if (this.showFooter)
        {
            Gui.func_73734_a(this.area.x + 3, this.area.ey() - FOOTER_HEIGHT, this.area.ex() - 3, this.area.ey() - FOOTER_HEIGHT + 1, 0xFF30394A);

            // The footer shows the selected node's path, trimmed from the left so the deepest part
            // stays visible, or a hint when nothing is selected.
            String path = this.tree.selected() == null ? IKey.lang("chameleon.gui.editor.bones.hint").get() : this.tree.selected().path();

            this.font.func_78276_b(BoneTreeDraw.trimLeft(this.font, path, Math.max(0, this.area.w - 10)), this.area.x + 5, this.area.ey() - 10, 0xFF97A8C0);
        }

        GuiDraw.drawLockedArea(this);

        if (this.keybinds != null && this.isEnabled())
        {
            this.keybinds.add(context, this.area.isInside(context));
        }

        if (this.tooltip != null && this.area.isInside(context))
        {
            context.tooltip.set(context, this);
        }

        // Children are drawn after the tree so the search field sits on top of the bar background.
        for (IGuiElement child : this.getChildren())
        {
            if (child.isVisible() && child.canBeDrawn(context.getViewport()))
            {
                child.draw(context);
            }
        }

        // A placeholder is drawn over an empty, unfocused search field, trimmed to the field's
        // width.
        if (this.search.isVisible() && this.search.field.func_146179_b().isEmpty() && !this.search.isFocused())
        {
            String placeholder = this.font.func_78269_a(IKey.lang("chameleon.gui.editor.bones.search").get(), Math.max(0, this.search.field.field_146218_h));

            this.font.func_78276_b(placeholder, this.search.field.field_146209_f, this.search.field.field_146210_g, 0xFF76869D);
        }
    }

    /**
     * Offers the action to enabled children from last to first and stops at the first child that
     * returns true.
     */
    private boolean dispatchChild(Predicate<IGuiElement> action)
    {
        List<IGuiElement> list = this.getChildren();

        for (int i = list.size() - 1; i >= 0; i--)
        {
            IGuiElement child = list.get(i);

            if (child.isEnabled() && action.test(child))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws a 15 by 16 button: a horizontal bar, plus a vertical bar for expand. While filtering
     * it uses the dim colour and shows no hover fill, matching expandAll being ignored then.
     */
    private void drawCompactButton(GuiContext context, int x, boolean expand)
    {
        int y = this.area.y + 3;
        boolean hover = context.mouseX >= x && context.mouseX < x + 15 && context.mouseY >= y && context.mouseY < y + 16;

        if (hover && !this.tree.isFiltering())
        {
            Gui.func_73734_a(x, y, x + 15, y + 16, 0xFF3B4A61);
        }

        int color = this.tree.isFiltering() ? 0xFF566275 : 0xFFA9C5DA;

        Gui.func_73734_a(x + 4, y + 7, x + 11, y + 9, color);

        if (expand)
        {
            Gui.func_73734_a(x + 7, y + 4, x + 9, y + 11, color);
        }

        if (hover)
        {
            this.tooltip(IKey.lang("chameleon.gui.editor.bones." + (expand ? "expand" : "collapse")));
        }
    }

    /**
     * Lays a row out from left to right: background, guide lines and arrow when there is a
     * hierarchy, the bone icon, the label, and a right-aligned child count. All colours are scaled
     * by the row's opacity.
     */
    private void drawRow(BoneTree.Row row, int y, int bottom, boolean hovered)
    {
        BoneTree.Node node = row.node;
        boolean selected = this.tree.selected() == node;
        double opacity = row.opacity;

        BoneTreeDraw.drawRowBackground(this.treeScroll, row, y, bottom, selected, hovered, this.highlights, this.frameBlend);

        boolean hasHierarchy = this.tree.hasHierarchy();
        int step = this.stepWidth();
        int indent = hasHierarchy ? this.indent(node) : 0;
        int x = this.treeScroll.x + 4 + indent;

        if (hasHierarchy)
        {
            BoneTreeDraw.drawGuideLines(this.treeScroll, node, y, bottom, indent, step, opacity);

            if (!node.children.isEmpty())
            {
                // While filtering the arrow is drawn fully open, since filtered rows ignore the
                // collapsed state.
                BoneTreeDraw.drawArrow(x + 4, y + 10, this.tree.isFiltering() ? 1D : node.openness, BoneTreeDraw.alpha(0xA6B6CE, opacity));
            }
        }

        // The icon moves 11 pixels right when there is a hierarchy, to leave room for the arrow,
        // and 2 pixels otherwise.
        int iconOffset = hasHierarchy ? 11 : 2;
        int color = BoneTreeDraw.alpha(BoneTreeDraw.branchColor(node), opacity);

        BoneTreeDraw.drawBoneIcon(x + iconOffset, y + 6, color);

        int textX = x + iconOffset + 14;
        String count = node.children.isEmpty() ? "" : Integer.toString(node.children.size());
        int countWidth = count.isEmpty() ? 0 : this.font.func_78256_a(count) + 8;
        // The child count takes its text width plus 8. For example, with ex at 200, textX at 60
        // and a count width of 6, the label gets 200 - 6 - 60 - 14 = 120 pixels.
        int width = Math.max(0, this.treeScroll.ex() - 6 - textX - countWidth);

        // If the label would get under 12 pixels, the count is dropped and the label gets its
        // space back.
        if (width < 12 && !count.isEmpty())
        {
            count = "";
            width = Math.max(0, this.treeScroll.ex() - 6 - textX);
        }

        String trimmed = BoneTreeDraw.trimRight(this.font, node.label, width);

        if (!trimmed.isEmpty())
        {
            this.font.func_78276_b(trimmed, textX, y + 6, BoneTreeDraw.alpha(selected ? 0xFFFFFF : 0xD6DFEC, opacity));
        }

        if (!count.isEmpty())
        {
            this.font.func_78276_b(count, this.treeScroll.ex() - 6 - this.font.func_78256_a(count), y + 6, BoneTreeDraw.alpha(0x8C9CB3, opacity));
        }
    }

    /**
     * NONE leaves the width alone, RIGHT grows the element leftward by moving x, and LEFT grows it
     * rightward from a fixed x.
     */
    public enum AdaptiveSide
    {
        NONE, LEFT, RIGHT
    }

    /**
     * Pixel sizes and thresholds used by layoutTreeParts, applyAdaptiveWidth and the bar and
     * footer hit tests in mouseClicked and draw.
     */
    private static final int BAR_HEIGHT = 22;
    private static final int FOOTER_HEIGHT = 14;
    private static final int MIN_WIDTH_FOR_BAR = 85;
    private static final int MIN_HEIGHT_FOR_BAR = 66;
    private static final int MIN_HEIGHT_FOR_FOOTER = 138;
    private static final int MAX_ADAPTIVE_WIDTH = 165;
}
