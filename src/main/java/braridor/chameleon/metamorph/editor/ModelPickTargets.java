package braridor.chameleon.metamorph.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.chameleon.lib.data.model.Model;
import braridor.chameleon.lib.data.model.ModelBone;

public final class ModelPickTargets
{
    private final List<String> targets = new ArrayList<>();
    private final Map<String, Integer> values = new HashMap<>();

    public ModelPickTargets(Model model, boolean cubes)
    {
        for (ModelBone bone : model.bones)
        {
            this.add(bone, cubes);
        }
    }

    public static String cube(String bone, int index)
    {
        return "\u0000cube:" + BoneTree.cubeId(bone, index);
    }

    private void add(ModelBone bone, boolean cubes)
    {
        if (this.values.containsKey(bone.id))
        {
            return;
        }

        this.put(bone.id);

        if (cubes)
        {
            for (int i = 0; i < bone.cubes.size(); i++)
            {
                this.put(cube(bone.id, i));
            }
        }

        for (ModelBone child : bone.children)
        {
            this.add(child, cubes);
        }
    }

    private void put(String id)
    {
        this.targets.add(id);
        this.values.put(id, this.targets.size());
    }

    public int value(String id)
    {
        return this.values.getOrDefault(id, 0);
    }

    public int size()
    {
        return this.targets.size();
    }

    public static int stencilByte(int value, int shift)
    {
        return value >>> shift & 0xFF;
    }

    public String target(int value)
    {
        return value > 0 && value <= this.targets.size() ? this.targets.get(value - 1) : null;
    }
}
