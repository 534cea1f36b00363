package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import braridor.chameleon.lib.data.model.Model;
import braridor.chameleon.lib.data.model.ModelBone;
import braridor.chameleon.lib.data.model.ModelCube;
import braridor.mclib.client.gui.framework.GuiBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.input.Keyboard;

public class GuiBoneTreeElementTest
{
    private final Minecraft mc = Minecraft.func_71410_x();
    private final FontRenderer font = this.mc.field_71466_p;
    private final List<String> texts = new ArrayList<String>();
    private final List<String> ids = new ArrayList<String>();
    private GuiBase screen = new GuiBase();
    private GuiBoneTreeElement tree;

    static ModelBone bone(String id, int cubes, ModelBone... children)
    {
        ModelBone bone = new ModelBone(id);

        for (int i = 0; i < cubes; i++)
        {
            bone.cubes.add(new ModelCube());
        }

        bone.children.addAll(Arrays.asList(children));

        return bone;
    }

    /** body { arm { hand }, leg }, with cubes in body, arm and hand */
    static Model model()
    {
        Model model = new Model();

        model.bones.add(bone("body", 1, bone("arm", 1, bone("hand", 2)), bone("leg", 0)));

        return model;
    }

    /** body { b1 ... b10, tail { tip { deep } } }: 12 rows, more than the 210 px list shows */
    static Model tall()
    {
        Model model = new Model();
        ModelBone body = bone("body", 0);

        for (int i = 1; i <= 10; i++)
        {
            body.children.add(bone("b" + i, 0));
        }

        body.children.add(bone("tail", 0, bone("tip", 0, bone("deep", 0))));
        model.bones.add(body);

        return model;
    }

    @Before
    public void open()
    {
        this.mc.field_71466_p = new FontRenderer()
        {
            @Override
            public int func_78276_b(String text, int x, int y, int color)
            {
                GuiBoneTreeElementTest.this.texts.add(text);

                return super.func_78276_b(text, x, y, color);
            }
        };
        this.tree = new GuiBoneTreeElement(this.mc, this.ids::add);
        this.tree.flex().w(1F, 0).h(300);
        this.screen.root.add(this.tree);
        this.mc.field_71462_r = this.screen;
        this.screen.func_146280_a(this.mc, 200, 300);
    }

    @After
    public void close()
    {
        this.mc.field_71466_p = this.font;
        this.mc.field_71462_r = null;
        GuiScreen.ctrlDown = false;
    }

    private void draw()
    {
        this.texts.clear();
        this.screen.func_73863_a(0, 0, 0);
    }

    /** Draws frames 50 ms apart until the arrows and the scroll have eased in */
    private void settle() throws InterruptedException
    {
        for (int i = 0; i < 12; i++)
        {
            this.draw();
            Thread.sleep(50);
        }

        this.draw();
    }

    /** Clicks the text of the list row at the index (the list starts at y 72, 20 px a row) */
    private void clickRow(int index)
    {
        this.screen.func_73864_a(150, 82 + index * 20, 0);
    }

    private void key(int keyCode, char typed)
    {
        this.screen.func_73869_a(typed, keyCode);
    }

    private void wheel(int x, int y, int wheel)
    {
        this.screen.context.mouseX = x;
        this.screen.context.mouseY = y;
        this.screen.context.mouseWheel = wheel;
        this.screen.root.mouseScrolled(this.screen.context);
    }

    private void search(String text)
    {
        GuiScreen.ctrlDown = true;
        this.key(Keyboard.KEY_F, 'f');
        GuiScreen.ctrlDown = false;

        for (char c : text.toCharArray())
        {
            this.key(0, c);
        }
    }

    private String last()
    {
        return this.ids.get(this.ids.size() - 1);
    }

    @Test
    public void showsBonesAndCubes()
    {
        this.tree.setModel(model());
        this.draw();
        assertTrue(this.texts.containsAll(Arrays.asList("body", "arm", "leg")));
        assertFalse(this.texts.contains("hand") || this.texts.contains("Cube 1"));

        /* The hovered row's path is the tree's tooltip, handed to the screen's context */
        this.screen.func_73863_a(150, 102, 0);
        assertEquals("body / arm", this.tree.tooltip.get());
        assertSame(this.tree, this.screen.context.tooltip.element);

        this.screen.func_73864_a(20, 30, 0);
        this.draw();
        /* body: arm, leg, then its cube */
        assertTrue(this.texts.contains("Cube 1"));

        this.clickRow(1);
        this.clickRow(3);
        assertEquals(Arrays.asList("arm", "\u0000cube:body#0"), this.ids);

        /* Hiding the cubes moves the selection from the cube to its bone */
        this.screen.func_73864_a(20, 30, 0);
        this.draw();
        assertFalse(this.texts.contains("Cube 1"));
        assertEquals("body", this.last());
        assertEquals("body", this.tree.getCurrentFirst());
    }

    @Test
    public void arrowsKeysAndSearch() throws InterruptedException
    {
        this.tree.setModel(model());
        this.draw();

        /* arm's arrow, at x 22 to 34, expands it */
        this.screen.func_73864_a(25, 102, 0);
        this.settle();
        assertTrue(this.texts.contains("hand"));
        assertTrue(this.ids.isEmpty());

        this.clickRow(2);
        this.key(Keyboard.KEY_DOWN, '\0');
        this.key(Keyboard.KEY_UP, '\0');
        this.key(Keyboard.KEY_LEFT, '\0');
        assertEquals(Arrays.asList("hand", "leg", "hand", "arm"), this.ids);

        /* Left collapses the open arm, Right opens it again and then enters it */
        this.key(Keyboard.KEY_LEFT, '\0');
        this.settle();
        assertFalse(this.texts.contains("hand"));
        this.key(Keyboard.KEY_RIGHT, '\0');
        this.settle();
        this.key(Keyboard.KEY_RIGHT, '\0');
        assertEquals("hand", this.last());

        /* Up on the first row keeps it, Left collapses the root */
        this.clickRow(0);
        this.key(Keyboard.KEY_UP, '\0');
        this.key(Keyboard.KEY_LEFT, '\0');
        assertEquals("body", this.tree.getCurrentFirst());

        /* The search shows a match under collapsed bones; Left and Right then move without
         * toggling, and a right click selects */
        this.search("hand");
        assertTrue(this.tree.search.isFocused());
        this.draw();
        assertTrue(this.texts.containsAll(Arrays.asList("body", "arm", "hand")));
        assertFalse(this.texts.contains("leg"));
        this.ids.clear();
        this.clickRow(1);
        this.key(Keyboard.KEY_LEFT, '\0');
        this.key(Keyboard.KEY_RIGHT, '\0');
        this.screen.func_73864_a(150, 122, 1);
        assertEquals(Arrays.asList("arm", "body", "arm", "hand"), this.ids);
        assertFalse(this.tree.tree.get("body").expanded);
        assertTrue(this.tree.tree.get("arm").expanded);
    }

    @Test
    public void headerButtonsAndWheel() throws InterruptedException
    {
        this.tree.setModel(tall());
        this.settle();

        /* Expand all (x 154 to 176) shows the deepest bone, below the view */
        this.screen.func_73864_a(160, 10, 0);
        this.settle();
        this.wheel(100, 150, -1);
        this.wheel(100, 150, -1);
        this.settle();
        /* 14 rows of 20 px in a 210 px list scroll at most 70 */
        this.clickRow(0);
        assertEquals("b4", this.last());
        this.clickRow(9);
        assertEquals("deep", this.last());

        /* Collapse all (x 176 on) moves the selection to the root and scrolls back */
        this.ids.clear();
        this.screen.func_73864_a(190, 10, 0);
        this.settle();
        assertFalse(this.texts.contains("b1"));
        this.clickRow(0);
        assertEquals(Arrays.asList("body", "body"), this.ids);
    }

    @Test
    public void setCurrentScrollRevealsDeepBone() throws InterruptedException
    {
        this.tree.setModel(tall());
        this.clickRow(0);
        this.search("b1");

        this.tree.setCurrentScroll("deep");
        this.settle();
        assertEquals("", this.tree.search.field.func_146179_b());
        /* body, b1 ... b10, tail, tip, deep: deep's bottom at 280 is scrolled to the list's 210 */
        this.clickRow(9);
        assertEquals("deep", this.last());

        /* A bone above the view scrolls up to its top */
        this.tree.setCurrentScroll("b1");
        this.settle();
        this.clickRow(0);
        assertEquals("b1", this.last());

        /* Without a list height, the reveal waits for the layout */
        this.tree.flex().h(60);
        this.screen.func_146280_a(this.mc, 200, 300);
        this.tree.setCurrentScroll("deep");
        this.tree.flex().h(300);
        this.screen.func_146280_a(this.mc, 200, 300);
        this.settle();
        this.clickRow(9);
        assertEquals("deep", this.last());
    }

    @Test
    public void setModelKeepsOrClearsAndSmallAreaDropsSearch() throws InterruptedException
    {
        Model model = tall();

        this.tree.setModel(model);
        this.clickRow(0);
        /* "b" keeps body and so its whole subtree: 14 rows */
        this.search("b");
        this.wheel(100, 150, -1);
        this.settle();
        this.clickRow(0);
        assertEquals("b2", this.last());

        this.tree.setModel(model);
        this.settle();
        assertEquals("b", this.tree.search.field.func_146179_b());
        assertEquals("b2", this.tree.getCurrentFirst());
        this.ids.clear();
        this.clickRow(0);
        assertEquals(Arrays.asList("b2"), this.ids);

        this.tree.setModel(tall());
        this.settle();
        assertFalse(this.tree.tree.isFiltering());
        assertEquals("", this.tree.search.field.func_146179_b());
        this.clickRow(0);
        assertEquals("body", this.last());

        this.search("b");
        this.tree.flex().h(90);
        this.screen.func_146280_a(this.mc, 200, 300);
        assertFalse(this.tree.search.isVisible());
        assertFalse(this.tree.tree.isFiltering());
        assertEquals("", this.tree.search.field.func_146179_b());
    }
}
