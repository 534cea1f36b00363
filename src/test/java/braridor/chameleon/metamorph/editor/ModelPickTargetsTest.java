/*
 * Numbers a model's bones, and optionally their cubes, in tree order from 1, with 0 standing for
 * no target, and maps numbers back to ids; stencilByte picks one byte of a value by its shift.
 */
package braridor.chameleon.metamorph.editor;

import static org.junit.Assert.*;


import braridor.chameleon.lib.data.model.Model;
import org.junit.Test;

public class ModelPickTargetsTest
{
    @Test
    public void numbersBonesAndCubesInTreeOrder()
    {
        ModelPickTargets targets = new ModelPickTargets(GuiBoneTreeElementTest.model(), true);
        // With cubes on, each bone comes first, then its own cubes, then its children, so hand's
        // two cubes sit between hand and leg.
        String[] order = {"body", ModelPickTargets.cube("body", 0), "arm", ModelPickTargets.cube("arm", 0), "hand", ModelPickTargets.cube("hand", 0), ModelPickTargets.cube("hand", 1), "leg"};

        assertEquals(order.length, targets.size());

        for (int i = 0; i < order.length; i++)
        {
            assertEquals(i + 1, targets.value(order[i]));
            assertEquals(order[i], targets.target(i + 1));
        }

        // Numbers below 1 or above the count map to null, and an unknown id gets 0.
        assertNull(targets.target(0));
        assertNull(targets.target(order.length + 1));
        assertEquals(0, targets.value("tail"));
        // The shift moves the wanted byte to the bottom and the rest is masked away: 0xAB1234 >>
        // 16 is 0xAB.
        assertEquals(0xAB, ModelPickTargets.stencilByte(0xAB1234, 16));
        assertEquals(0x12, ModelPickTargets.stencilByte(0xAB1234, 8));
        assertEquals(0x34, ModelPickTargets.stencilByte(0xAB1234, 0));
    }

    @Test
    public void repeatedBoneIdIsNumberedOnceWithoutCubes()
    {
        Model model = GuiBoneTreeElementTest.model();

        model.bones.add(GuiBoneTreeElementTest.bone("arm", 1));
        model.bones.add(GuiBoneTreeElementTest.bone("tail", 1));

        ModelPickTargets targets = new ModelPickTargets(model, false);

        // Without cubes the targets are body, arm, hand, leg and tail; the second arm reuses
        // number 2 and adds no entry, so tail is 5.
        assertEquals(5, targets.size());
        assertEquals(2, targets.value("arm"));
        assertEquals(5, targets.value("tail"));
        // Cubes are left out, so even tail's cube gets 0.
        assertEquals(0, targets.value(ModelPickTargets.cube("tail", 0)));
    }
}
