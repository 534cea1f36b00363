/*
 * Checks the coremod's class transformer on raw class files: bytes reads a class file as a
 * resource, so no transformer has touched it, and calls transforms those bytes with a fresh
 * transformer and lists each call instruction as the calling method's name plus owner.name. The
 * tests match those lists against expected calls. Other tests check that the plugin names this
 * transformer, that the launched game builds the body part editor with a hierarchy limb list, and
 * that bytes of other classes, or bytes that are no class file, come back untouched.
 */
package braridor.chameleon.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import braridor.chameleon.LaunchRunner;
import braridor.chameleon.metamorph.editor.GuiHierarchyLimbListElement;
import braridor.metamorph.bodypart.GuiBodyPartEditor;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;
import net.minecraft.client.Minecraft;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLMessage;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

@RunWith(LaunchRunner.class)
public class ChameleonClassTransformerTest
{
    private IClassTransformer transformer() throws Exception
    {
        String[] names = new ChameleonLoadingPlugin().getASMTransformerClass();

        // Only the first name is used; coremodStart checks the plugin names exactly one.
        // Class.forName resolves through this class's loader, the launch loader.
        return (IClassTransformer) Class.forName(names[0]).newInstance();
    }

    private byte[] bytes(String name) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class"))
        {
            byte[] buffer = new byte[4096];

            for (int read = in.read(buffer); read > 0; read = in.read(buffer))
            {
                out.write(buffer, 0, read);
            }
        }

        return out.toByteArray();
    }

    /** "method owner.name" of every call in the transformed class */
    private List<String> calls(String name) throws Exception
    {
        ClassNode clazz = new ClassNode();
        List<String> calls = new ArrayList<String>();

        new ClassReader(this.transformer().transform(name, name, this.bytes(name))).accept(clazz, 0);

        for (MethodNode method : clazz.methods)
        {
            for (AbstractInsnNode insn : method.instructions.toArray())
            {
                if (insn instanceof MethodInsnNode)
                {
                    // Owners are internal names with slashes, which is why expected strings below
                    // use them.
                    calls.add(method.name + " " + ((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                }
            }
        }

        return calls;
    }

    @Test
    public void coremodStart()
    {
        Minecraft mc = Minecraft.func_71410_x();

        assertArrayEquals(new String[] {ChameleonClassTransformer.class.getName()}, new ChameleonLoadingPlugin().getASMTransformerClass());
        assertTrue(new GuiBodyPartEditor(mc, new GuiAbstractMorph(mc)).limbs instanceof GuiHierarchyLimbListElement);
    }

    @Test
    public void drawAxisCallsGizmo() throws Exception
    {
        List<String> calls = new ArrayList<String>();

        for (String call : this.calls("braridor.mclib.client.Draw"))
        {
            if (call.startsWith("axis "))
            {
                calls.add(call);
            }
        }

        // Draw's axis method must hold exactly one call, to ModelGizmo.renderAxisOrGizmo.
        assertEquals("[axis braridor/chameleon/metamorph/editor/gizmo/ModelGizmo.renderAxisOrGizmo]", calls.toString());
    }

    @Test
    public void sideValuesReplaced() throws Exception
    {
        // The NetworkRegistry constructor and FMLMessage.readSide must call getSides, and no call
        // to Side.values may remain in FMLMessage; the last two lines check that the rewritten
        // classes still run, giving two channels and SERVER for index 1.
        String getSides = "braridor/chameleon/core/ChameleonClassTransformer.getSides";
        List<String> message = this.calls(FMLMessage.class.getName());

        assertTrue(this.calls(NetworkRegistry.class.getName()).contains("<init> " + getSides));
        assertTrue(message.contains("readSide " + getSides));
        assertFalse(message.toString().contains("Side.values"));
        assertEquals(2, new NetworkRegistry().channels.size());
        assertEquals(Side.SERVER, FMLMessage.readSide(1));
    }

    @Test
    public void unmatchedAndBrokenPassThrough() throws Exception
    {
        IClassTransformer transformer = this.transformer();
        byte[] other = this.bytes("braridor.metamorph.client.gui.editor.GuiMorphsList");
        byte[] broken = {1, 2, 3};

        // null bytes give back null, and assertSame demands the very array passed in, not an equal
        // copy.
        assertNull(transformer.transform("a", "a", null));
        assertSame(other, transformer.transform("a", "a", other));
        // Target names given bytes of another class (GuiMorphsList) pass through unchanged, as do
        // bytes that are no class file at all for three more targets.
        assertSame(other, transformer.transform("a", "braridor.metamorph.bodypart.GuiBodyPartEditor", other));
        assertSame(other, transformer.transform("a", "net.minecraftforge.fml.common.network.NetworkRegistry", other));
        assertSame(broken, transformer.transform("a", "braridor.blockbuster_pack.client.gui.GuiPosePanel", broken));
        assertSame(broken, transformer.transform("a", "net.minecraftforge.fml.common.network.internal.FMLMessage", broken));
        assertSame(broken, transformer.transform("a", "braridor.mclib.client.Draw", broken));
    }
}
