package braridor.chameleon.core;

import static org.junit.Assert.*;

import braridor.chameleon.LaunchRunner;
import braridor.chameleon.metamorph.editor.GuiHierarchyLimbListElement;
import braridor.metamorph.bodypart.GuiBodyPartEditor;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;
import net.minecraft.client.Minecraft;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LaunchRunner.class)
public class RunnerSmokeTest
{
    @Test
    public void patched()
    {
        Minecraft mc = Minecraft.func_71410_x();
        GuiBodyPartEditor e = new GuiBodyPartEditor(mc, new GuiAbstractMorph(mc));
        assertTrue(e.limbs instanceof GuiHierarchyLimbListElement);
    }
}
