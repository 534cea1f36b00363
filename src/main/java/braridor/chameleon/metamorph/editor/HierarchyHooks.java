/*
 * Builds the limb list elements for three editor screens (body part editor, pose panel and model
 * limbs tab) and gives each a supplier of a map from child limb name to parent limb name. The
 * parent maps come from one of three sources: a Chameleon bone tree walked recursively, entity
 * renderers matched back to their limb names by identity, or a custom morph's model read by field
 * name through reflection. All reflective reads go through getFieldValue and findField, which
 * share a concurrent cache of lookups. The refresh hooks read the list back from the screen's
 * field and do nothing unless it holds a GuiHierarchyLimbListElement, so they only have an effect
 * after the matching create method filled that field.
 */
package braridor.chameleon.metamorph.editor;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import braridor.chameleon.lib.ChameleonModel;
import braridor.chameleon.lib.data.model.ModelBone;
import braridor.chameleon.metamorph.ChameleonMorph;
import braridor.mclib.client.gui.framework.elements.GuiElement;
import braridor.mclib.client.gui.framework.elements.list.GuiStringListElement;
import braridor.metamorph.api.morphs.AbstractMorph;
import braridor.metamorph.api.morphs.EntityMorph;
import braridor.metamorph.bodypart.GuiBodyPartEditor;
import braridor.metamorph.client.gui.editor.GuiMorphPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelRenderer;

public final class HierarchyHooks
{
    /**
     * Compared against the name of every class in a morph's superclass chain, so subclasses of
     * this class count as custom morphs too.
     */
    private static final String CUSTOM_MORPH_CLASS = "braridor.blockbuster_pack.morphs.CustomMorph";

    /**
     * Keys are "className#fieldName"; values are the resolved field or MISSING_FIELD, so a failed
     * lookup is cached and not retried, since ConcurrentHashMap rejects null values.
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Any real Field serves as this marker; findField compares against it by identity to tell a
     * cached miss from a hit.
     */
    private static final Field MISSING_FIELD;

    static
    {
        Field field;

        try
        {
            field = HierarchyHooks.class.getDeclaredField("FIELD_CACHE");
        }
        catch (NoSuchFieldException ex)
        {
            // FIELD_CACHE is declared in this class, so this is reached only if that declaration
            // is removed.
            throw new IllegalStateException(ex);
        }

        MISSING_FIELD = field;
    }

    private HierarchyHooks()
    {}

    /**
     * The list is returned in every case, but the hierarchy condition and parent supplier are only
     * attached when the editor is a GuiBodyPartEditor; otherwise it behaves as a plain list.
     */
    public static GuiStringListElement createBodyPartList(Minecraft mc, Consumer<List<String>> callback, Object editorObj)
    {
        GuiHierarchyLimbListElement list = new GuiHierarchyLimbListElement(mc, callback);

        if (editorObj instanceof GuiBodyPartEditor)
        {
            GuiBodyPartEditor editor = (GuiBodyPartEditor) editorObj;

            // Both lambdas re-read the editor's morph each time they run, so a morph change is
            // picked up without building a new list.
            list.adaptive(GuiHierarchyLimbListElement.AdaptiveSide.RIGHT)
                .hierarchyCondition(() -> isBodyPartHierarchySupported(editor, list))
                .parentSupplier(() -> resolveMorphParents(getPanelMorph(editor)), true);
        }

        return list;
    }

    public static void onBodyPartRefresh(Object editorObj)
    {
        GuiHierarchyLimbListElement list = findBodyPartList(editorObj);

        if (list != null)
        {
            list.refreshHierarchy();
        }
    }

    public static GuiStringListElement createPosePanelList(Minecraft mc, Consumer<List<String>> callback, Object posePanel)
    {
        GuiHierarchyLimbListElement list = new GuiHierarchyLimbListElement(mc, callback);

        if (posePanel instanceof GuiMorphPanel<?, ?>)
        {
            GuiMorphPanel<?, ?> panel = (GuiMorphPanel<?, ?>) posePanel;

            // The hierarchy is shown only for custom morphs that have a non-null customPose;
            // parents come from that morph's model.
            list.adaptive(GuiHierarchyLimbListElement.AdaptiveSide.LEFT)
                .hierarchyCondition(() -> isPosePanelLimbsMode(panel))
                .parentSupplier(() -> resolveCustomMorphParents(panel.morph), true);
        }

        return list;
    }

    public static void onPosePanelUpdateList(Object posePanel)
    {
        Object fieldVal = getFieldValue(posePanel, "list");

        if (fieldVal instanceof GuiHierarchyLimbListElement)
        {
            ((GuiHierarchyLimbListElement) fieldVal).refreshHierarchy();
        }
    }

    /**
     * Unlike the other create methods, this one needs no type check on the tab and forces
     * hierarchy mode on. A null tab or a missing panel or model yields an empty parent map.
     */
    public static GuiStringListElement createModelLimbsList(Minecraft mc, Consumer<List<String>> callback, Object tab)
    {
        GuiHierarchyLimbListElement list = new GuiHierarchyLimbListElement(mc, callback);

        list.parentSupplier(() -> resolveModelLimbsTabParents(tab), true);
        list.setHierarchyMode(true);

        return list;
    }

    public static void onModelLimbsInit(Object tab)
    {
        Object fieldVal = getFieldValue(tab, "limbs");

        // No-op when the "limbs" field is absent or does not hold a GuiElement.
        if (fieldVal instanceof GuiElement)
        {
            ((GuiElement) fieldVal).flex().h(136);
        }
    }

    public static void onModelLimbsRefresh(Object tab)
    {
        Object fieldVal = getFieldValue(tab, "limbs");

        if (fieldVal instanceof GuiHierarchyLimbListElement)
        {
            ((GuiHierarchyLimbListElement) fieldVal).refreshHierarchy();
        }
    }

    private static GuiHierarchyLimbListElement findBodyPartList(Object editorObj)
    {
        Object fieldVal = getFieldValue(editorObj, "limbs");

        return fieldVal instanceof GuiHierarchyLimbListElement
            ? (GuiHierarchyLimbListElement) fieldVal
            : null;
    }

    /**
     * Prefers the panel's own morph and falls back to the editor's morph; returns null if neither
     * is set.
     */
    private static AbstractMorph getPanelMorph(GuiMorphPanel<?, ?> panel)
    {
        if (panel.morph != null)
        {
            return panel.morph;
        }

        return panel.editor != null ? panel.editor.morph : null;
    }

    private static boolean isBodyPartHierarchySupported(GuiBodyPartEditor editor, GuiHierarchyLimbListElement list)
    {
        AbstractMorph morph = getPanelMorph(editor);

        // The three known morph types always get the hierarchy; any other morph gets it only while
        // the list has entries.
        if (morph instanceof ChameleonMorph || morph instanceof EntityMorph || isCustomMorph(morph))
        {
            return true;
        }

        return !list.getList().isEmpty();
    }

    private static boolean isPosePanelLimbsMode(GuiMorphPanel<?, ?> panel)
    {
        AbstractMorph morph = panel.morph;

        return isCustomMorph(morph) && getFieldValue(morph, "customPose") != null;
    }

    private static boolean isCustomMorph(Object morph)
    {
        // A null morph starts the loop at null and so returns false.
        for (Class<?> cls = morph == null ? null : morph.getClass(); cls != null; cls = cls.getSuperclass())
        {
            if (CUSTOM_MORPH_CLASS.equals(cls.getName()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty map for null or unrecognised morphs, so callers never receive null.
     */
    static Map<String, String> resolveMorphParents(AbstractMorph morph)
    {
        if (morph instanceof ChameleonMorph)
        {
            return extractChameleonParents((ChameleonMorph) morph);
        }
        else if (morph instanceof EntityMorph)
        {
            return extractEntityParents((EntityMorph) morph);
        }
        else if (isCustomMorph(morph))
        {
            return resolveCustomMorphParents(morph);
        }

        return Collections.emptyMap();
    }

    static Map<String, String> extractChameleonParents(ChameleonMorph morph)
    {
        ChameleonModel chameleonModel = morph.getModel();

        if (chameleonModel == null || chameleonModel.model == null || chameleonModel.model.bones == null)
        {
            return Collections.emptyMap();
        }

        Map<String, String> parents = new LinkedHashMap<>();

        collectChameleonParents(chameleonModel.model.bones, null, parents);

        return parents;
    }

    /**
     * Depth-first walk. Top-level bones get no entry, and putIfAbsent keeps the first parent seen
     * for a repeated id. Example: body → head → hat gives head=body and hat=head.
     */
    private static void collectChameleonParents(List<ModelBone> bones, String parentId, Map<String, String> parents)
    {
        if (bones == null)
        {
            return;
        }

        for (ModelBone bone : bones)
        {
            if (bone == null || bone.id == null)
            {
                continue;
            }

            if (parentId != null)
            {
                parents.putIfAbsent(bone.id, parentId);
            }

            collectChameleonParents(bone.children, bone.id, parents);
        }
    }

    static Map<String, String> extractEntityParents(EntityMorph morph)
    {
        if (morph.limbs == null || morph.limbs.isEmpty())
        {
            return Collections.emptyMap();
        }

        /* Map each renderer back to its limb name */
        IdentityHashMap<ModelRenderer, String> reverse = new IdentityHashMap<>(morph.limbs.size());

        // The identity map keys on the renderer object itself, not on equals; if one renderer is
        // stored under two names, the first name in iteration order wins.
        for (Map.Entry<String, ModelRenderer> entry : morph.limbs.entrySet())
        {
            if (entry.getKey() != null && entry.getValue() != null)
            {
                reverse.putIfAbsent(entry.getValue(), entry.getKey());
            }
        }

        Map<String, String> parents = new LinkedHashMap<>();

        for (Map.Entry<String, ModelRenderer> entry : morph.limbs.entrySet())
        {
            String parentName = entry.getKey();
            ModelRenderer renderer = entry.getValue();

            if (parentName == null || renderer == null || renderer.field_78805_m == null)
            {
                continue;
            }

            // Each renderer listed in field_78805_m is mapped back to its limb name through the
            // reverse map.
            for (ModelRenderer child : renderer.field_78805_m)
            {
                String childName = reverse.get(child);

                // Children not registered as limbs are dropped, and a renderer listed under its
                // own limb name is not made its own parent.
                if (childName != null && !childName.equals(parentName))
                {
                    parents.putIfAbsent(childName, parentName);
                }
            }
        }

        return parents;
    }

    private static Map<String, String> resolveCustomMorphParents(Object customMorph)
    {
        /* The morph's "model" field holds the limbs, read reflectively */
        return extractBlockbusterModelParents(getFieldValue(customMorph, "model"));
    }

    private static Map<String, String> resolveModelLimbsTabParents(Object tab)
    {
        Object editorPanel = getFieldValue(tab, "panel");

        return extractBlockbusterModelParents(getFieldValue(editorPanel, "model"));
    }

    /**
     * Entries with non-String keys or null values are skipped. A limb whose "parent" is missing,
     * not a String or empty is treated as a root and gets no entry.
     */
    static Map<String, String> extractBlockbusterModelParents(Object modelObj)
    {
        /* "limbs" maps limb names to limbs; each limb names its parent in a "parent" string field */
        Object limbsObj = getFieldValue(modelObj, "limbs");

        if (!(limbsObj instanceof Map))
        {
            return Collections.emptyMap();
        }

        Map<?, ?> rawLimbs = (Map<?, ?>) limbsObj;

        if (rawLimbs.isEmpty())
        {
            return Collections.emptyMap();
        }

        Map<String, String> parents = new LinkedHashMap<>();

        for (Map.Entry<?, ?> entry : rawLimbs.entrySet())
        {
            if (!(entry.getKey() instanceof String) || entry.getValue() == null)
            {
                continue;
            }

            String name = (String) entry.getKey();
            Object parentObj = getFieldValue(entry.getValue(), "parent");

            if (parentObj instanceof String)
            {
                String parent = (String) parentObj;

                if (!parent.isEmpty())
                {
                    parents.put(name, parent);
                }
            }
        }

        return parents;
    }

    /**
     * Returns null for a null target, a missing field, a failed read or a field whose value is
     * null, so callers cannot tell these cases apart.
     */
    private static Object getFieldValue(Object target, String fieldName)
    {
        if (target == null)
        {
            return null;
        }

        Field field = findField(target.getClass(), fieldName);

        if (field == null)
        {
            return null;
        }

        try
        {
            return field.get(target);
        }
        catch (Throwable ignored)
        {}

        return null;
    }

    /**
     * Walks from the runtime class up through its superclasses, so a field declared in a subclass
     * shadows one of the same name further up.
     */
    private static Field findField(Class<?> type, String fieldName)
    {
        String key = type.getName() + "#" + fieldName;
        Field cached = FIELD_CACHE.get(key);

        if (cached != null)
        {
            return cached == MISSING_FIELD ? null : cached;
        }

        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass())
        {
            try
            {
                Field field = cls.getDeclaredField(fieldName);

                field.setAccessible(true);
                FIELD_CACHE.put(key, field);

                return field;
            }
            catch (NoSuchFieldException ex)
            {}
            catch (Throwable ex)
            {
                // Any failure other than the field being absent, such as setAccessible throwing,
                // stops the search and records a miss.
                break;
            }
        }

        FIELD_CACHE.put(key, MISSING_FIELD);

        return null;
    }
}
