/*
 * Runs the mod the way the game would: main builds a launch class loader carrying the coremod's
 * transformers, reloads this class through it and calls launch on that copy, so every game and mod
 * class launch touches is defined and transformed by that loader. launch then starts the mod and
 * opens a morph editor with a body part editor over a small bone tree. It prints the tree rows the
 * limb list shows, then converts each file named in args to Bedrock model and animation JSON.
 */
package example;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import braridor.chameleon.Chameleon;
import braridor.chameleon.lib.ChameleonModel;
import braridor.chameleon.lib.data.model.Model;
import braridor.chameleon.lib.data.model.ModelBone;
import braridor.chameleon.lib.parsing.BBSConverter;
import braridor.chameleon.metamorph.ChameleonMorph;
import braridor.chameleon.metamorph.editor.BoneTree;
import braridor.chameleon.metamorph.editor.GuiHierarchyLimbListElement;
import braridor.mclib.client.gui.framework.GuiBase;
import braridor.metamorph.bodypart.GuiBodyPartEditor;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * Does the host's part: the launch wrapper loads the game through the coremod's transformer,
 * Forge starts the mod, and the game opens a morph editor whose body part editor lists the bones
 * of a model. Each .bbs.json file named on the command line is converted to Bedrock JSON.
 */
public class ChameleonExample
{
    /** The coremod plugin, as the mod jar's manifest names it */
    public static final String PLUGIN = "braridor.chameleon.core.ChameleonLoadingPlugin";

    public static void main(String[] args) throws Exception
    {
        // Calling launch directly would run it against classes from the application loader,
        // untouched by the transformers; invoking it on the copy loaded by the launch loader makes
        // its references resolve there. The (Object) cast passes args as the single parameter
        // instead of spreading it as varargs.
        launchLoader(ChameleonExample.class.getClassLoader()).loadClass(ChameleonExample.class.getName()).getMethod("launch", String[].class).invoke(null, (Object) args);
    }

    /** The launch class loader with the transformers that the coremod plugin names */
    public static LaunchClassLoader launchLoader(ClassLoader parent) throws ReflectiveOperationException
    {
        LaunchClassLoader loader = new LaunchClassLoader(parent);
        // The plugin is loaded by the launch loader itself, but IFMLLoadingPlugin lies in a
        // package that loader leaves to the parent, so the cast meets the same interface class on
        // both sides.
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) loader.loadClass(PLUGIN).newInstance();

        for (String transformer : plugin.getASMTransformerClass())
        {
            loader.registerTransformer(transformer);
        }

        return loader;
    }

    /** Runs inside the launch class loader */
    public static void launch(String[] args) throws Exception
    {
        Chameleon mod = new Chameleon();

        // getMethods lists only public methods; each one carrying the handler annotation is called
        // with a fresh pre-init event, which for Chameleon assigns enableGizmos and registers the
        // gizmo input handler.
        for (Method method : Chameleon.class.getMethods())
        {
            if (method.isAnnotationPresent(Mod.EventHandler.class))
            {
                method.invoke(mod, new FMLPreInitializationEvent());
            }
        }

        Minecraft mc = Minecraft.func_71410_x();
        GuiBase screen = new GuiBase();
        GuiAbstractMorph editor = new GuiAbstractMorph(mc);
        GuiBodyPartEditor bodyPart = new GuiBodyPartEditor(mc, editor);

        editor.flex().w(1F, 0).h(mc.field_71440_d);
        bodyPart.flex().w(1F, 0).h(mc.field_71440_d);
        editor.add(bodyPart);
        screen.root.add(editor);
        mc.field_71462_r = screen;
        screen.func_146280_a(mc, mc.field_71443_c, mc.field_71440_d);

        ChameleonMorph morph = new ChameleonMorph();
        Model model = new Model();
        // The tree is body with children arm_left (holding hand_left), head and arm_right, plus a
        // second root tail; children keep the order they were added in.
        ModelBone body = bone(model.bones, "body");
        ModelBone armLeft = bone(body.children, "arm_left");

        bone(body.children, "head");
        bone(armLeft.children, "hand_left");
        bone(body.children, "arm_right");
        bone(model.bones, "tail");
        morph.model = new ChameleonModel(model);
        editor.morph = morph;

        List<String> ids = new ArrayList<String>();

        // collect walks depth first, parent before children, so ids becomes body, arm_left,
        // hand_left, head, arm_right, tail.
        collect(model.bones, ids);
        bodyPart.fillData(morph);
        bodyPart.setLimbs(ids);

        System.out.println("Body part editor limbs: " + bodyPart.limbs.getClass().getName());

        // The cast holds only when limbs is a GuiHierarchyLimbListElement; otherwise a
        // ClassCastException ends launch here, after the class name above is printed.
        for (BoneTree.Row row : ((GuiHierarchyLimbListElement) bodyPart.limbs).tree.rows())
        {
            System.out.println("  depth " + row.node.depth + ": " + row.node.label);
        }

        for (String file : args)
        {
            try (Reader reader = new FileReader(file))
            {
                JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                GsonBuilder gson = new GsonBuilder().setPrettyPrinting();

                // The model is named from the file name alone, e.g. example/robot.bbs.json passes
                // robot.bbs.json; animations follow only when the source has an animations key.
                System.out.println(gson.create().toJson(BBSConverter.convertModel(json, Paths.get(file).getFileName().toString())));

                if (json.has("animations"))
                {
                    System.out.println(gson.create().toJson(BBSConverter.convertAnimations(json)));
                }
            }
        }
    }

    private static ModelBone bone(List<ModelBone> bones, String id)
    {
        ModelBone bone = new ModelBone(id);

        bones.add(bone);

        return bone;
    }

    private static void collect(List<ModelBone> bones, List<String> ids)
    {
        for (ModelBone bone : bones)
        {
            ids.add(bone.id);
            collect(bone.children, ids);
        }
    }
}
