/*
 * Holds one node of a bone tree: its child bones, cubes, an optional polygon mesh, render flags
 * and two transforms, where initial is the rest pose and current is the working pose that reset
 * copies back from initial.
 */
package braridor.chameleon.lib.data.model;

import java.util.ArrayList;
import java.util.List;

import braridor.mclib.utils.Color;

public class ModelBone
{
    public final String id;
    public List<ModelBone> children = new ArrayList<ModelBone>();
    public List<ModelCube> cubes = new ArrayList<ModelCube>();
    public ModelPolyMesh polyMesh;

    public boolean visible = true;
    public boolean absoluteBrightness = false;
    public boolean shading = true;
    public float glow = 0;
    public Color color = new Color(1, 1, 1, 1);

    public ModelTransform initial = new ModelTransform();
    public ModelTransform current = new ModelTransform();

    public ModelBone(String id)
    {
        this.id = id;
    }

    /**
     * Works recursively through every descendant bone. It clears each cube's pose, copies the
     * initial translate, scale and rotation into current, and returns absoluteBrightness, shading,
     * glow and color to the same values their fields start with.
     */
    public void reset()
    {
        for(ModelCube cube: this.cubes)
        {
            cube.pose = null;
        }

        this.current.translate.set(this.initial.translate);
        this.current.scale.set(this.initial.scale);
        this.current.rotation.set(this.initial.rotation);
        this.absoluteBrightness = false;
        this.shading = true;
        this.glow = 0F;
        this.color.set(1F, 1F, 1F, 1F);

        for (ModelBone childBone: this.children)
        {
            childBone.reset();
        }
    }
}
