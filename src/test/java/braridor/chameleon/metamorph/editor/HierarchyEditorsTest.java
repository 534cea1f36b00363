/*
 * Checks that the body part editor, the pose panel and the model limbs tab each hold a
 * GuiHierarchyLimbListElement and build the same parent tree from Chameleon bones, entity model
 * renderers and Blockbuster limbs. open lays any element out on a fresh current screen, model
 * builds Blockbuster models from name and parent pairs, and parents prints a tree as text to
 * compare. The last test feeds HierarchyHooks objects that lack the fields it reads and expects
 * empty results instead of failures.
 */
package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import braridor.blockbuster.api.Model;
import braridor.blockbuster.api.ModelLimb;
import braridor.blockbuster.client.gui.dashboard.panels.model_editor.GuiModelEditorPanel;
import braridor.blockbuster.client.gui.dashboard.panels.model_editor.tabs.GuiModelLimbs;
import braridor.blockbuster_pack.client.gui.GuiCustomMorph;
import braridor.blockbuster_pack.client.gui.GuiPosePanel;
import braridor.blockbuster_pack.morphs.CustomMorph;
import braridor.chameleon.LaunchRunner;
import braridor.chameleon.lib.ChameleonModel;
import braridor.chameleon.lib.data.model.ModelBone;
import braridor.chameleon.metamorph.ChameleonMorph;
import braridor.mclib.client.gui.framework.GuiBase;
import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;
import braridor.metamorph.api.morphs.AbstractMorph;
import braridor.metamorph.api.morphs.EntityMorph;
import braridor.metamorph.bodypart.GuiBodyPartEditor;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LaunchRunner.class)
public class HierarchyEditorsTest
{
    private final Minecraft mc = Minecraft.func_71410_x();

    @After
    public void closeScreen()
    {
        // Every test makes its screen current through open, so the reset clears it for the next
        // test.
        this.mc.field_71462_r = null;
    }

    /** Opens a screen holding the element, 400 high over the full width */
    private GuiBase open(GuiElement element)
    {
        // Sizing and adding come before func_146280_a, which lays the element out at 854 x 480
        // before the test reads its area.
        GuiBase screen = new GuiBase();

        element.flex().w(1F, 0).h(400);
        screen.root.add(element);
        this.mc.field_71462_r = screen;
        screen.func_146280_a(this.mc, 854, 480);

        return screen;
    }

    /** A blockbuster model: name, parent, name, parent... */
    static Model model(String... limbs)
    {
        // Needs an even count: limbs[i + 1] is read for each name. An empty parent marks a root,
        // e.g. model("arm", "body", "body", "") gives arm under the root body.
        Model model = new Model();

        for (int i = 0; i < limbs.length; i += 2)
        {
            model.limbs.put(limbs[i], new ModelLimb());
            model.limbs.get(limbs[i]).parent = limbs[i + 1];
        }

        return model;
    }

    /** "child<parent" of every node, depth first */
    private static String parents(List<BoneTree.Node> nodes)
    {
        // Recurses into the children right after each node, e.g. " body arm<body hand<arm" for
        // body holding arm holding hand.
        String out = "";

        for (BoneTree.Node node : nodes)
        {
            out += " " + node.id + (node.parent == null ? "" : "<" + node.parent.id) + parents(node.children);
        }

        return out;
    }

    private static ModelBone bone(String id, ModelBone... children)
    {
        ModelBone bone = new ModelBone(id);

        bone.children.addAll(Arrays.asList(children));

        return bone;
    }

    private static ModelRenderer renderer(ModelRenderer... children)
    {
        ModelRenderer renderer = new ModelRenderer();

        // The list set here is what the entity morph's limbs are nested through in bodyPartEditor.
        renderer.field_78805_m = Arrays.asList(children);

        return renderer;
    }

    @Test
    public void bodyPartEditor()
    {
        GuiAbstractMorph editor = new GuiAbstractMorph(this.mc);
        GuiBodyPartEditor panel = new GuiBodyPartEditor(this.mc, editor);
        GuiHierarchyLimbListElement limbs = (GuiHierarchyLimbListElement) panel.limbs;
        ChameleonMorph chameleon = new ChameleonMorph();
        EntityMorph entity = new EntityMorph();
        CustomMorph custom = new CustomMorph();
        ModelRenderer hand = renderer();
        ModelRenderer arm = renderer(hand);

        panel.flex().w(1F, 0).h(400);
        editor.add(panel);

        GuiBase screen = this.open(editor);

        chameleon.model = new ChameleonModel(new braridor.chameleon.lib.data.model.Model());
        chameleon.model.model.bones.add(bone("body", bone("arm", bone("hand"))));
        entity.limbs.put("hand", hand);
        entity.limbs.put("arm", arm);
        // body holds arm and one more renderer that has no limb name, which must not add a node.
        entity.limbs.put("body", renderer(arm, renderer()));
        custom.model = model("hand", "arm", "arm", "body", "body", "");

        for (AbstractMorph morph : new AbstractMorph[] {chameleon, entity, custom})
        {
            panel.fillData(morph);
            // The limbs are listed child first, so the tree must come from the parents and not
            // from the list's order.
            panel.setLimbs(Arrays.asList("hand", "arm", "body"));
            assertTrue(limbs.isHierarchyActive());
            // All three morph kinds must give the same tree through the same panel.
            assertEquals(" body arm<body hand<arm", parents(limbs.tree.roots()));
        }

        screen.func_73863_a(200, 50, 0);
        // After a draw the list spans x 135 to 300.
        assertEquals(300, limbs.area.ex());
        assertEquals(165, limbs.area.w);
        // A plain AbstractMorph offers no parents, so the hierarchy switches off; a later setLimbs
        // turns it back on even for a lone "tail".
        panel.fillData(new AbstractMorph() {});
        assertFalse(limbs.isHierarchyActive());
        panel.setLimbs(Arrays.asList("tail"));
        assertTrue(limbs.isHierarchyActive());
    }

    @Test
    public void posePanel()
    {
        GuiPosePanel panel = new GuiPosePanel(this.mc, new GuiCustomMorph(this.mc));
        GuiHierarchyLimbListElement list = (GuiHierarchyLimbListElement) panel.list;
        CustomMorph morph = new CustomMorph();

        this.open(panel);
        morph.model = model("arm", "body", "body", "");
        panel.fillData(morph);
        // Without a custom pose the pose list stays flat.
        assertFalse(list.isHierarchyActive());
        morph.customPose = new Object();
        morph.model.limbs.put("leg", new ModelLimb());
        morph.model.limbs.get("leg").parent = "body";
        // updateList rebuilds from the model as it is now, so the leg added after fillData shows
        // up.
        panel.updateList();
        assertTrue(list.isHierarchyActive());
        assertEquals(" body arm<body leg<body", parents(list.tree.roots()));
        assertEquals(10, list.area.x);
        assertEquals(165, list.area.w);
    }

    @Test
    public void modelLimbsTab()
    {
        GuiModelEditorPanel editor = new GuiModelEditorPanel(this.mc);
        GuiModelLimbs tab = new GuiModelLimbs(this.mc, editor);
        GuiHierarchyLimbListElement limbs = (GuiHierarchyLimbListElement) tab.limbs;

        this.open(tab);
        // The tab's list is 136 high before any model is filled in.
        assertEquals(136, limbs.area.h);
        editor.model = model("arm", "body", "body", "", "hand", "arm");
        tab.fillData(editor.model);
        assertEquals(" body arm<body hand<arm", parents(limbs.tree.roots()));
        tab.limb = editor.model.limbs.get("hand");
        // Moving hand under body must show in the tree right away.
        tab.parentLimb("body", false);
        assertEquals(" body arm<body hand<body", parents(limbs.tree.roots()));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void hooksReadMissingFieldsAsEmpty()
    {
        // The limbs map is filled through a raw Map below with a value that is not a ModelLimb and
        // a key that is not a String; neither may reach the result.
        Model odd = model();
        CustomMorph subclass = new CustomMorph() {};
        // Even with a null argument the hook returns the hierarchy list, as the cast below needs.
        GuiStringListElement list = HierarchyHooks.createModelLimbsList(this.mc, null, new Object());

        ((Map) odd.limbs).put("arm", "no parent field");
        ((Map) odd.limbs).put(1, new ModelLimb());
        subclass.model = model("arm", "body");
        // The hooks get null and objects of the wrong type; passing means none of them throws.
        HierarchyHooks.onBodyPartRefresh(new Object());
        HierarchyHooks.onPosePanelUpdateList(null);
        HierarchyHooks.onModelLimbsInit("no limbs field");
        HierarchyHooks.onModelLimbsRefresh("no limbs field");
        assertEquals(Collections.emptyMap(), HierarchyHooks.resolveMorphParents(new CustomMorph()));
        assertEquals(Collections.emptyMap(), HierarchyHooks.extractBlockbusterModelParents(odd));
        assertEquals(Collections.emptyMap(), HierarchyHooks.extractBlockbusterModelParents(new Object()));
        // An anonymous subclass of CustomMorph still has its model's parents found.
        assertEquals(Collections.singletonMap("arm", "body"), HierarchyHooks.resolveMorphParents(subclass));
        list.add(Arrays.asList("arm", "body"));
        // With no parents known the added names become two roots, in the order given.
        assertEquals(" arm body", parents(((GuiHierarchyLimbListElement) list).tree.roots()));
    }
}
