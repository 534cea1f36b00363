/*
 * Checks that reset on a bone applies to its whole subtree, returning each bone to its rest state
 * while leaving visibility as it was.
 */
package braridor.chameleon.lib.data.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class ModelBoneTest
{
    /**
     * Sets every checked field away from its rest value, so each passing assertion below shows
     * reset changed it, except visible, which stays false.
     */
    private static ModelBone posed(String id)
    {
        ModelBone bone = new ModelBone(id);
        ModelCube cube = new ModelCube();

        cube.pose = new ModelTransform();
        bone.cubes.add(cube);
        bone.initial.translate.set(1, 2, 3);
        bone.initial.scale.set(2, 2, 2);
        bone.initial.rotation.set(0, 90, 0);
        bone.current.translate.set(5, 5, 5);
        bone.current.rotation.set(45, 0, 0);
        bone.visible = false;
        bone.absoluteBrightness = true;
        bone.shading = false;
        bone.glow = 0.5F;
        bone.color.set(0.2F, 0.4F, 0.6F, 0.8F);

        return bone;
    }

    @Test
    public void resetReturnsTheSubtreeToTheRestPose()
    {
        ModelBone bone = posed("body");
        ModelBone hand = posed("hand");

        bone.children.add(posed("arm"));
        bone.children.get(0).children.add(hand);
        bone.reset();

        for (ModelBone b : new ModelBone[] {bone, bone.children.get(0), hand})
        {
            assertEquals(b.initial.translate, b.current.translate);
            assertEquals(b.initial.scale, b.current.scale);
            assertEquals(b.initial.rotation, b.current.rotation);
            assertNull(b.cubes.get(0).pose);
            assertFalse(b.visible);
            assertFalse(b.absoluteBrightness);
            assertTrue(b.shading);
            assertEquals(0F, b.glow, 0F);
            // The posed color sums to 0.2 + 0.4 + 0.6 + 0.8 = 2, so a sum of 4 shows the channels
            // were reset.
            assertEquals(4F, b.color.r + b.color.g + b.color.b + b.color.a, 0F);
        }
    }
}
