package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import braridor.chameleon.lib.data.model.Model;
import org.junit.Test;

public class BoneTreeTest
{
    private final BoneTree tree = new BoneTree();

    private List<String> rows()
    {
        List<String> ids = new ArrayList<String>();

        for (BoneTree.Row row : this.tree.rows())
        {
            ids.add(row.node.id);
        }

        return ids;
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

    @Test
    public void filterKeepsAncestorsAndDescendants()
    {
        this.tree.setBones(GuiBoneTreeElementTest.model().bones);

        this.tree.filter(" HAND ");
        assertEquals(Arrays.asList("body", "arm", "hand"), this.rows());
        this.tree.filter("arm");
        assertEquals(Arrays.asList("body", "arm", "hand"), this.rows());
        this.tree.filter("");
        assertEquals(Arrays.asList("body", "arm", "leg"), this.rows());
    }

    @Test
    public void toggleAndExpandAllMoveTheSelection()
    {
        this.tree.setBones(GuiBoneTreeElementTest.model().bones);
        this.tree.select("hand", true);

        /* Collapsing an ancestor of the selection selects it */
        assertTrue(this.tree.toggle(this.tree.get("arm")));
        assertEquals("arm", this.tree.selected().id);
        assertFalse(this.tree.toggle(this.tree.get("arm")));
        assertTrue(this.tree.get("arm").expanded);
        assertFalse(this.tree.toggle(this.tree.get("leg")));

        /* No toggling while filtering */
        this.tree.filter("a");
        assertFalse(this.tree.toggle(this.tree.get("body")));
        assertTrue(this.tree.get("body").expanded);
        this.tree.filter("");

        this.tree.select("hand", false);
        assertFalse(this.tree.expandAll(true));
        assertTrue(this.tree.expandAll(false));
        assertEquals("body", this.tree.selected().id);
        assertFalse(this.tree.get("body").expanded);
    }
}
