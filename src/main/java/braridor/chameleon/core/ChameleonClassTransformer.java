/*
 * Rewrites the bytecode of a few classes as the launch wrapper loads them, picking one patch per
 * class by its transformed name. Three GUI classes go through patchClass, which parses them into
 * an ASM tree, runs a ClassPatcher and writes a new array only when the patcher reports a change.
 * Those patchers swap a string-list construction for a static factory call in HierarchyHooks and
 * insert hook calls before plain returns. Two network classes have their Side.values() calls
 * redirected to getSides, and Draw gets a new body for axis(float). Any exception is printed and
 * the original bytes are returned unchanged.
 */
package braridor.chameleon.core;

import java.util.ListIterator;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.relauncher.Side;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ChameleonClassTransformer implements IClassTransformer
{
    /**
     * Internal name of the class that every injected call targets; each factory and hook named
     * below must exist there with FACTORY_DESC or HOOK_VOID_DESC.
     */
    private static final String HIERARCHY_HOOKS = "braridor/chameleon/metamorph/editor/HierarchyHooks";
    private static final String STRING_LIST = "braridor/mclib/client/gui/framework/elements/list/GuiStringListElement";
    /**
     * Descriptor of the two-argument constructor being replaced; a construction through any other
     * constructor is not matched.
     */
    private static final String STRING_LIST_INIT_DESC = "(Lnet/minecraft/client/Minecraft;Ljava/util/function/Consumer;)V";
    /**
     * Takes the same two constructor arguments plus the owning GUI as an Object, which is why an
     * extra aload 0 is pushed before the factory call.
     */
    private static final String FACTORY_DESC = "(Lnet/minecraft/client/Minecraft;Ljava/util/function/Consumer;Ljava/lang/Object;)Lbraridor/mclib/client/gui/framework/elements/list/GuiStringListElement;";
    private static final String HOOK_VOID_DESC = "(Ljava/lang/Object;)V";

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes)
    {
        // A null array is passed straight through without being parsed.
        if (bytes == null)
        {
            return null;
        }

        // Matching uses the dotted transformedName; each name leads to exactly one patch, and
        // every other class is returned as given.
        if (transformedName.equals("braridor.mclib.client.Draw"))
        {
            return this.patchDraw(bytes);
        }
        if (transformedName.equals("net.minecraftforge.fml.common.network.NetworkRegistry") || transformedName.equals("net.minecraftforge.fml.common.network.internal.FMLMessage"))
        {
            return this.patchSideValues(bytes);
        }
        if (transformedName.equals("braridor.metamorph.bodypart.GuiBodyPartEditor"))
        {
            return this.patchClass(bytes, this::patchGuiBodyPartEditor);
        }
        if (transformedName.equals("braridor.blockbuster_pack.client.gui.GuiPosePanel"))
        {
            return this.patchClass(bytes, this::patchGuiPosePanel);
        }
        if (transformedName.equals("braridor.blockbuster.client.gui.dashboard.panels.model_editor.tabs.GuiModelLimbs"))
        {
            return this.patchClass(bytes, this::patchGuiModelLimbs);
        }

        return bytes;
    }

    /* Class patching infrastructure */

    private interface ClassPatcher
    {
        /**
         * Returns true only if the tree was changed; false makes patchClass return the original
         * array without writing a new one.
         */
        boolean patch(ClassNode clazz);
    }

    private byte[] patchClass(byte[] bytes, ClassPatcher patcher)
    {
        try
        {
            ClassReader reader = new ClassReader(bytes);
            ClassNode clazz = new ClassNode();

            // Flags 0 keep frames and debug info as nodes in the tree, so the writer copies them
            // back out.
            reader.accept(clazz, 0);

            if (!patcher.patch(clazz))
            {
                return bytes;
            }

            // COMPUTE_MAXS recomputes max stack and locals for the values the inserted code
            // pushes; frames are not recomputed, only copied from the tree.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);

            clazz.accept(writer);

            return writer.toByteArray();
        }
        catch (Throwable t)
        {
            // Any failure while patching, such as a bad cast, falls back to the unpatched bytes.
            t.printStackTrace();
        }

        return bytes;
    }

    /* GuiBodyPartEditor patches */

    private boolean patchGuiBodyPartEditor(ClassNode clazz)
    {
        // The |= operator, unlike ||, still evaluates the call after an earlier success, so every
        // matching method is patched.
        boolean patched = false;

        for (MethodNode method : clazz.methods)
        {
            // Only the constructor with this exact descriptor is rewritten; other overloads keep
            // the direct construction.
            if (method.name.equals("<init>") && method.desc.equals("(Lnet/minecraft/client/Minecraft;Lbraridor/metamorph/client/gui/editor/GuiAbstractMorph;)V"))
            {
                patched |= replaceStringListConstructor(method, "braridor/metamorph/bodypart/GuiBodyPartEditor", "limbs", "createBodyPartList");
            }
            else if (method.name.equals("fillData") && method.desc.equals("(Lbraridor/metamorph/api/morphs/AbstractMorph;)V"))
            {
                // fillData and setLimbs share the same hook, called with the editor just before
                // each of their void returns.
                patched |= injectReturnHook(method, "onBodyPartRefresh");
            }
            else if (method.name.equals("setLimbs") && method.desc.equals("(Ljava/util/Collection;)V"))
            {
                patched |= injectReturnHook(method, "onBodyPartRefresh");
            }
        }

        return patched;
    }

    /* GuiPosePanel patches */

    private boolean patchGuiPosePanel(ClassNode clazz)
    {
        boolean patched = false;

        for (MethodNode method : clazz.methods)
        {
            if (method.name.equals("<init>") && method.desc.equals("(Lnet/minecraft/client/Minecraft;Lbraridor/blockbuster_pack/client/gui/GuiCustomMorph;)V"))
            {
                patched |= replaceStringListConstructor(method, "braridor/blockbuster_pack/client/gui/GuiPosePanel", "list", "createPosePanelList");
            }
            else if (method.name.equals("updateList") && method.desc.equals("()V"))
            {
                // The hook runs at the end of every updateList call, after the method's own work.
                patched |= injectReturnHook(method, "onPosePanelUpdateList");
            }
        }

        return patched;
    }

    /* GuiModelLimbs patches */

    private boolean patchGuiModelLimbs(ClassNode clazz)
    {
        boolean patched = false;

        for (MethodNode method : clazz.methods)
        {
            if (method.name.equals("<init>") && method.desc.equals("(Lnet/minecraft/client/Minecraft;Lbraridor/blockbuster/client/gui/dashboard/panels/model_editor/GuiModelEditorPanel;)V"))
            {
                // Both patches run on the same constructor; the init hook goes before its RETURN,
                // so it runs after the factory result has been stored in the field.
                patched |= replaceStringListConstructor(method, "braridor/blockbuster/client/gui/dashboard/panels/model_editor/tabs/GuiModelLimbs", "limbs", "createModelLimbsList");
                patched |= injectReturnHook(method, "onModelLimbsInit");
            }
            else if (method.name.equals("fillData") && method.desc.equals("(Lbraridor/blockbuster/api/Model;)V"))
            {
                patched |= injectReturnHook(method, "onModelLimbsRefresh");
            }
            else if (method.name.equals("parentLimb") && method.desc.equals("(Ljava/lang/String;Z)V"))
            {
                patched |= injectReturnHook(method, "onModelLimbsRefresh");
            }
        }

        return patched;
    }

    /**
     * Replace the construction of a GuiStringListElement stored into the given field with a call
     * to a HierarchyHooks factory method.
     *
     * The initializer looks like:
     *
     *   aload0 ; new ; dup ; mc ; lambda ; <init> ; putfield <owner> <field>
     *
     * It is rewritten in place to:
     *
     *   aload0 ; mc ; lambda ; aload0 ; invokestatic <factory> ; putfield <owner> <field>
     */
    private static boolean replaceStringListConstructor(MethodNode method, String ownerInternal, String fieldName, String factoryName)
    {
        // Iterates over an array snapshot so removing and replacing nodes in the live list does
        // not disturb the loop.
        for (AbstractInsnNode insn : method.instructions.toArray())
        {
            if (insn.getOpcode() == Opcodes.INVOKESPECIAL)
            {
                // In the ASM tree an INVOKESPECIAL is always a MethodInsnNode, so the cast cannot
                // fail.
                MethodInsnNode initCall = (MethodInsnNode) insn;

                if (!initCall.owner.equals(STRING_LIST) || !initCall.name.equals("<init>") || !initCall.desc.equals(STRING_LIST_INIT_DESC))
                {
                    continue;
                }

                /* Check the putfield that stores the element into the target field */
                AbstractInsnNode next = nextRealInsn(initCall);

                // nextRealInsn skips labels, line numbers and frames, so only the next executable
                // instruction must be the PUTFIELD.
                if (next == null || next.getOpcode() != Opcodes.PUTFIELD)
                {
                    continue;
                }

                FieldInsnNode putField = (FieldInsnNode) next;

                if (!putField.owner.equals(ownerInternal) || !putField.name.equals(fieldName))
                {
                    continue;
                }

                /* Walk backwards to the matching NEW */
                TypeInsnNode newInsn = findPrecedingNew(initCall, STRING_LIST);

                if (newInsn == null)
                {
                    continue;
                }

                // javac emits DUP directly after NEW for an expression like new X(...); without
                // that shape the site is skipped.
                AbstractInsnNode dupInsn = nextRealInsn(newInsn);

                if (dupInsn == null || dupInsn.getOpcode() != Opcodes.DUP)
                {
                    continue;
                }

                /* Remove `new` + `dup` */
                method.instructions.remove(dupInsn);
                method.instructions.remove(newInsn);

                /* Now: mc ; lambda ; <init> ; putfield. Insert `aload 0` before <init> (after mc+lambda) and patch <init>. */
                method.instructions.insertBefore(initCall, new VarInsnNode(Opcodes.ALOAD, 0));
                // Stack trace: before, <init> saw this, ref, ref, mc, lambda and left this, ref
                // for PUTFIELD; now the static call sees this, mc, lambda, this and returns the
                // list, leaving this, list for the same PUTFIELD.
                method.instructions.set(initCall, new MethodInsnNode(Opcodes.INVOKESTATIC, HIERARCHY_HOOKS, factoryName, FACTORY_DESC, false));

                // Returns at the first rewritten site, so at most one construction per method is
                // replaced.
                return true;
            }
        }

        return false;
    }

    /** Find the NEW instruction balancing nested constructor calls, scanning backwards from the matching <init> */
    private static TypeInsnNode findPrecedingNew(AbstractInsnNode before, String internalName)
    {
        // Counts <init> calls passed while walking backwards; each one belongs to a NEW further
        // back that must be skipped first. Example: for a list built from an argument that itself
        // does new Foo(), Foo's <init> raises nesting to 1, Foo's NEW brings it back to 0, and the
        // list's NEW is then returned.
        int nesting = 0;

        for (AbstractInsnNode cur = before.getPrevious(); cur != null; cur = cur.getPrevious())
        {
            if (cur.getOpcode() == Opcodes.INVOKESPECIAL && cur instanceof MethodInsnNode && ((MethodInsnNode) cur).name.equals("<init>"))
            {
                nesting++;
            }
            else if (cur.getOpcode() == Opcodes.NEW && cur instanceof TypeInsnNode)
            {
                TypeInsnNode typeInsn = (TypeInsnNode) cur;

                if (nesting == 0 && typeInsn.desc.equals(internalName))
                {
                    return typeInsn;
                }

                if (nesting > 0)
                {
                    nesting--;
                }
            }
        }

        return null;
    }

    /** Next real (non-frame/label/line) instruction after the given one */
    private static AbstractInsnNode nextRealInsn(AbstractInsnNode node)
    {
        for (AbstractInsnNode cur = node.getNext(); cur != null; cur = cur.getNext())
        {
            // Labels, line numbers and frames report opcode -1, so the first node with a
            // non-negative opcode is an executable instruction.
            if (cur.getOpcode() >= 0)
            {
                return cur;
            }
        }

        return null;
    }

    /** Insert a `HierarchyHooks.<name>(this)` call before every return of the method */
    private static boolean injectReturnHook(MethodNode method, String hookMethodName)
    {
        boolean injected = false;

        // The snapshot also keeps the newly inserted nodes out of the loop.
        for (AbstractInsnNode insn : method.instructions.toArray())
        {
            // Only the void RETURN opcode matches; a method that leaves by throwing skips the
            // hook.
            if (insn.getOpcode() == Opcodes.RETURN)
            {
                // A new InsnList for each return is needed because insertBefore moves the nodes
                // out of the list it is given.
                InsnList hook = new InsnList();

                hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HIERARCHY_HOOKS, hookMethodName, HOOK_VOID_DESC, false));

                method.instructions.insertBefore(insn, hook);
                injected = true;
            }
        }

        return injected;
    }

    /**
     * Every INVOKESTATIC to Side.values in any method is replaced by a call to getSides; the owner
     * and name are checked, not the descriptor.
     */
    private byte[] patchSideValues(byte[] bytes)
    {
        try
        {
            ClassReader reader = new ClassReader(bytes);
            ClassNode clazz = new ClassNode();

            reader.accept(clazz, 0);

            boolean patched = false;

            for (MethodNode method : clazz.methods)
            {
                ListIterator<AbstractInsnNode> it = method.instructions.iterator();

                while (it.hasNext())
                {
                    AbstractInsnNode insn = it.next();

                    // An INVOKESTATIC node is always a MethodInsnNode in the tree, so the cast
                    // holds.
                    if  (insn.getOpcode() == Opcodes.INVOKESTATIC)
                    {
                        MethodInsnNode minsn = (MethodInsnNode) insn;

                        if (minsn.owner.equals("net/minecraftforge/fml/relauncher/Side") && minsn.name.equals("values"))
                        {
                            // ListIterator.set swaps the node in place; the new call has the same
                            // ()[Side descriptor, so stack shape and frames are unchanged.
                            it.set(new MethodInsnNode(Opcodes.INVOKESTATIC, "braridor/chameleon/core/ChameleonClassTransformer", "getSides", "()[Lnet/minecraftforge/fml/relauncher/Side;", false));

                            patched = true;
                        }
                    }
                }
            }

            if (!patched)
            {
                return bytes;
            }

            // Flags 0 recompute nothing, which is sound here because the swap leaves stack use the
            // same.
            ClassWriter writer = new ClassWriter(0);

            clazz.accept(writer);

            return writer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return bytes;
    }

    /**
     * Draw is always written out again, even if no axis method with this descriptor is found.
     */
    private byte[] patchDraw(byte[] bytes)
    {
        try
        {
            ClassReader reader = new ClassReader(bytes);
            ClassNode clazz = new ClassNode();

            reader.accept(clazz, 0);

            for (MethodNode method : clazz.methods)
            {
                /* Replace the body of the axis function with a gizmo rendering call */
                if (method.name.equals("axis") && method.desc.equals("(F)V"))
                {
                    /* Clear instructions and locals */
                    method.instructions.clear();
                    // Try-catch blocks and local-variable entries point at labels that were just
                    // removed, so they are cleared with the instructions.
                    method.tryCatchBlocks.clear();

                    if (method.localVariables != null)
                    {
                        method.localVariables.clear();
                    }

                    InsnList list = new InsnList();

                    /* Render axis or gizmo, discarding the result */
                    list.add(new VarInsnNode(Opcodes.FLOAD, 0));
                    list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "braridor/chameleon/metamorph/editor/gizmo/ModelGizmo", "renderAxisOrGizmo", "(F)Z", false));
                    // renderAxisOrGizmo returns a boolean (Z); POP discards it so the stack is
                    // empty at RETURN.
                    list.add(new InsnNode(Opcodes.POP));

                    /* Return */
                    list.add(new InsnNode(Opcodes.RETURN));

                    method.instructions.add(list);
                    // Set by hand because the writer uses flags 0: the stack holds one value at a
                    // time (the float, then the boolean), and the only local is the argument;
                    // straight-line code with no branches needs no frames.
                    method.maxStack = 1;
                    method.maxLocals = 1;

                    break;
                }
            }

            ClassWriter writer = new ClassWriter(0);

            clazz.accept(writer);

            return writer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return bytes;
    }

    /**
     * Returned by getSides in place of Side.values(), listing CLIENT then SERVER; the same array
     * instance goes to every caller.
     */
    public static final Side[] SIDES = new Side[] {Side.CLIENT, Side.SERVER};

    /**
     * Target of the redirected calls; it must stay public, static and argument-free and return
     * Side[] to match the descriptor written by patchSideValues.
     */
    public static Side[] getSides()
    {
        return SIDES;
    }
}
