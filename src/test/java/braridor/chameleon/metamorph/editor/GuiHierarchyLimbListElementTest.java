/*
 * Drives the model limbs tab's hierarchy list inside a real 854 x 480 GuiBase screen with clicks,
 * keys, the wheel and search, checking which limb the tab selects and which bones are expanded.
 * open puts the model into the editor, lays the tab out on the current screen and calls fillData
 * last. Each test then acts through the screen's input methods, and the key helper checks the
 * selection after every key. close clears the current screen and the Ctrl flag, so a test that
 * stops mid-search does not leave Ctrl held for the next test.
 */
package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;

import braridor.blockbuster.api.Model;
import braridor.blockbuster.client.gui.dashboard.panels.model_editor.GuiModelEditorPanel;
import braridor.blockbuster.client.gui.dashboard.panels.model_editor.tabs.GuiModelLimbs;
import braridor.chameleon.LaunchRunner;
import braridor.mclib.client.gui.framework.GuiBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.input.Keyboard;

/**
 * The model limbs tab's list, 854 x 136 at the top left: the search bar takes the first 22 px,
 * then a row is 20 px. Rows at first: body, arm (holding hand), head, leg, tail, prop.
 */
@RunWith(LaunchRunner.class)
public class GuiHierarchyLimbListElementTest
{
    private final Minecraft mc = Minecraft.func_71410_x();
    private final GuiBase screen = new GuiBase();
    private final GuiModelEditorPanel editor = new GuiModelEditorPanel(this.mc);
    private final GuiModelLimbs tab = new GuiModelLimbs(this.mc, this.editor);
    private final GuiHierarchyLimbListElement list = (GuiHierarchyLimbListElement) this.tab.limbs;
    /**
     * Name and parent pairs: body and prop are roots with an empty parent, arm, head, leg and tail
     * hang under body, and hand under arm.
     */
    private final Model model = HierarchyEditorsTest.model("body", "", "arm", "body", "hand", "arm", "head", "body", "leg", "body", "tail", "body", "prop", "");

    @Before
    public void open()
    {
        this.editor.model = this.model;
        this.tab.flex().w(1F, 0).h(400);
        this.screen.root.add(this.tab);
        this.mc.field_71462_r = this.screen;
        this.screen.func_146280_a(this.mc, 854, 480);
        this.tab.fillData(this.model);
    }

    @After
    public void close()
    {
        this.mc.field_71462_r = null;
        // Reset here and not only in the test, because an assertion failing between setting and
        // clearing ctrlDown would skip the clear.
        GuiScreen.ctrlDown = false;
    }

    /**
     * Sends one key through the screen and checks the list's first selected id afterwards, so each
     * key step states the selection it expects.
     */
    private void key(char typed, int key, String selected)
    {
        this.screen.func_73869_a(typed, key);
        assertEquals(selected, this.list.getCurrentFirst());
    }

    /**
     * Joins the ids of the rows the tree shows right now, each after a space, e.g. " body arm
     * hand" while a search keeps only that path.
     */
    private String rows()
    {
        String rows = "";

        for (BoneTree.Row row : this.list.tree.rows())
        {
            rows += " " + row.node.id;
        }

        return rows;
    }

    /** Draws frames 50 ms apart, so branches and scrolling ease to their ends */
    private void frames() throws InterruptedException
    {
        // Sleeps before each draw so that even the first frame lands 50 ms after the action.
        for (int i = 0; i < 10; i++)
        {
            Thread.sleep(50);
            this.screen.func_73863_a(400, 100, 0);
        }
    }

    @Test
    public void clicksKeysAndSearch()
    {
        // y 50 falls in row 1 (22 px of search bar, then 20 px rows), which is arm; at x 20 the
        // click hits its arrow, so each click toggles it.
        this.screen.func_73864_a(20, 50, 0);
        assertTrue(this.list.tree.get("arm").expanded);
        this.screen.func_73864_a(20, 50, 0);
        assertFalse(this.list.tree.get("arm").expanded);
        // x 400 is on the row's text, so the click selects body in the tab instead of toggling it.
        this.screen.func_73864_a(400, 30, 0);
        assertSame(this.model.limbs.get("body"), this.tab.limb);
        this.key('\0', Keyboard.KEY_DOWN, "arm");
        this.key('\0', Keyboard.KEY_UP, "body");
        // Right on expanded body enters its first child arm; the second Right finds arm collapsed,
        // so it only expands it and the selection stays.
        this.key('\0', Keyboard.KEY_RIGHT, "arm");
        this.key('\0', Keyboard.KEY_RIGHT, "arm");
        assertTrue(this.list.tree.get("arm").expanded);
        this.key('\0', Keyboard.KEY_LEFT, "arm");
        assertFalse(this.list.tree.get("arm").expanded);
        // Left on an already collapsed arm moves the selection up to its parent.
        this.key('\0', Keyboard.KEY_LEFT, "body");
        GuiScreen.ctrlDown = true;
        this.key('f', Keyboard.KEY_F, "body");
        GuiScreen.ctrlDown = false;
        assertTrue(this.list.search.isFocused());
        this.key('h', Keyboard.KEY_H, "body");
        this.key('a', Keyboard.KEY_A, "body");
        // Typing "ha" keeps hand together with its ancestors, and the selection stays on body.
        assertEquals(" body arm hand", this.rows());
        // Row 2 (y 62 to 82) is hand in the filtered list.
        this.screen.func_73864_a(400, 70, 0);
        assertSame(this.model.limbs.get("hand"), this.tab.limb);
    }

    @Test
    public void revealButtonsMenuAndWheel() throws InterruptedException
    {
        // Revealing hand has to expand arm, so every row shows.
        this.list.setCurrentScroll("hand");
        assertTrue(this.list.tree.get("arm").expanded);
        assertEquals(" body arm hand head leg tail prop", this.rows());
        // The header button at x 845 collapsed arm and moved the selection to the root body; the
        // one at x 825 expands arm again.
        this.screen.func_73864_a(845, 10, 0);
        assertFalse(this.list.tree.get("arm").expanded);
        assertSame(this.model.limbs.get("body"), this.tab.limb);
        this.screen.func_73864_a(825, 10, 0);
        assertTrue(this.list.tree.get("arm").expanded);
        // A right click on the body row opens a menu; its entry at y 55 collapsed arm and the one
        // at y 35 expanded it.
        this.screen.func_73864_a(400, 30, 1);
        this.screen.func_73864_a(410, 55, 0);
        assertFalse(this.list.tree.get("arm").expanded);
        this.screen.func_73864_a(400, 30, 1);
        this.screen.func_73864_a(410, 35, 0);
        assertTrue(this.list.tree.get("arm").expanded);
        this.frames();
        this.screen.context.mouseX = 400;
        this.screen.context.mouseY = 100;
        this.screen.context.mouseWheel = -1;
        // mouseScrolled returns true when an element consumed the wheel over the list.
        assertTrue(this.screen.root.mouseScrolled(this.screen.context));
        this.frames();
        // Seven rows take 140 px in the 114 px under the search bar, so the list scrolls at most
        // 26 px; y 130 then lies 108 + 26 = 134 px into the rows, in row 6 (prop) instead of row 5
        // (tail).
        this.screen.func_73864_a(400, 130, 0);
        assertSame(this.model.limbs.get("prop"), this.tab.limb);
    }

    @Test
    public void flatWithoutHierarchy()
    {
        // Without the hierarchy the list has no search bar, so rows start at y 0 and y 40 is row
        // 2, hand.
        this.list.setHierarchyMode(false);
        this.screen.func_73864_a(400, 40, 0);
        assertSame(this.model.limbs.get("hand"), this.tab.limb);
        assertFalse(this.list.search.isVisible());
    }
}
