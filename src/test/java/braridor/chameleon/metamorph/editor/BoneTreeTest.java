package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import braridor.chameleon.lib.data.model.Model;
import org.junit.Test;

public class BoneTreeTest
{
    private final BoneTree tree = new BoneTree();

    private static Map<String, String> parents(String... pairs)
    {
        Map<String, String> parents = new HashMap<String, String>();

        for (int i = 0; i < pairs.length; i += 2)
        {
            parents.put(pairs[i], pairs[i + 1]);
        }

        return parents;
    }

    private static String rows(BoneTree tree)
    {
        String rows = "";

        for (BoneTree.Row row : tree.rows())
        {
            rows += " " + row.node.id;
        }

        return rows;
    }

    @Test
    public void setHierarchyBreaksCyclesAndSorts()
    {
        BoneTree tree = new BoneTree();
        Map<String, String> parents = parents("x", "a", "a", "b", "b", "c", "c", "a", "self", "self", "Zed", "nowhere");

        tree.setHierarchy(Arrays.asList("x", "a", "b", "c", "self", "Zed", "", null, "a"), parents, true);
        tree.expandAll(true);
        tree.advance(10);
        assertEquals(" a c b x self Zed", rows(tree));
        assertEquals("a / c / b", tree.get("b").path());
        tree.setHierarchy(Arrays.asList("self", "Zed", "a"), null, false);
        assertEquals(" self Zed a", rows(tree));
    }

    @Test
    public void filterToggleAndExpandAll()
    {
        BoneTree tree = new BoneTree();

        tree.setHierarchy(Arrays.asList("body", "arm", "hand", "head"), parents("arm", "body", "hand", "arm", "head", "body"), true);
        tree.filter(" HAND ");
        assertEquals(" body arm hand", rows(tree));
        assertFalse(tree.toggle(tree.get("body")));
        tree.filter("arm");
        assertEquals(" body arm hand", rows(tree));
        tree.filter("");
        assertEquals(" body arm head", rows(tree));
        tree.select("hand", true);
        assertTrue(tree.get("arm").expanded);
        assertTrue(tree.toggle(tree.get("arm")));
        assertEquals("arm", tree.selected().id);
        assertFalse(tree.toggle(tree.get("arm")));
        assertFalse(tree.toggle(tree.get("head")));
        tree.select("hand", false);
        assertTrue(tree.expandAll(false));
        assertEquals("body", tree.selected().id);
        assertFalse(tree.expandAll(true));
        assertFalse(tree.expandAll(false));
    }

    @Test
    public void setBonesKeepsExpansionAndSelectionById()
    {
        this.tree.setBones(GuiBoneTreeElementTest.model().bones);
        this.tree.select("hand", true);
        this.tree.setBones(GuiBoneTreeElementTest.model().bones);

        assertTrue(this.tree.get("arm").expanded);
        assertFalse(this.tree.get("hand").expanded);
        assertEquals("hand", this.tree.selected().id);

        Model other = GuiBoneTreeElementTest.model();

        other.bones.get(0).children.remove(0);
        this.tree.setBones(other.bones);
        assertNull(this.tree.selected());
    }

    @Test
    public void cubeRowsAndRepeatedIds()
    {
        Model model = GuiBoneTreeElementTest.model();

        model.bones.add(GuiBoneTreeElementTest.bone("arm", 3));
        this.tree.showCubes(true);
        this.tree.setBones(model.bones);

        /* body, arm, hand, leg and 4 cubes; the second arm is left out */
        assertEquals(8, this.tree.size());
        assertEquals(1, this.tree.roots().size());

        BoneTree.Node cube = this.tree.get("\u0000cube:" + BoneTree.cubeId("hand", 1));

        assertTrue(cube.cube);
        assertEquals("Cube 2", cube.label);
        assertSame(this.tree.get("hand"), cube.parent);
        assertFalse(this.tree.get("leg").cube);
    }
}
