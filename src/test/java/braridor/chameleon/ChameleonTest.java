/*
 * Checks mod startup inside the launched game: LaunchRunner loads this class, and so Minecraft and
 * the mod, through the launch loader. start calls the mod's handlers as ChameleonExample.launch
 * does, and reset puts back after each test the screen, font and gizmo setting a test may change.
 */
package braridor.chameleon;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.List;

import braridor.chameleon.metamorph.editor.gizmo.ModelGizmo;
import braridor.chameleon.metamorph.editor.gizmo.ModelGizmoTest;
import braridor.mclib.client.gui.framework.GuiBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(LaunchRunner.class)
public class ChameleonTest
{
    private Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept as it was when the test instance was made, so reset can restore it.
     */
    private FontRenderer font = this.mc.field_71466_p;

    /** Starts the mod as Forge does */
    public static void start() throws Exception
    {
        Chameleon mod = new Chameleon();

        for (Method method : Chameleon.class.getMethods())
        {
            if (method.isAnnotationPresent(Mod.EventHandler.class))
            {
                method.invoke(mod, new FMLPreInitializationEvent());
            }
        }
    }

    @After
    public void reset()
    {
        this.mc.field_71462_r = null;
        this.mc.field_71466_p = this.font;
        // Only preLoad assigns enableGizmos, so this relies on start having run in this loader
        // before.
        Chameleon.enableGizmos.set(true);
    }

    /* Job 1 */
    @Test
    public void startCreatesTheConfigAndRegistersTheInputHandler() throws Exception
    {
        start();
        assertTrue(Chameleon.enableGizmos.get());
        assertTrue(new ModelGizmo().isEnabled());

        List<String> drawn = ModelGizmoTest.recordText();

        this.mc.field_71462_r = new GuiBase();
        ModelGizmo.INSTANCE.handleScroll(0);
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(this.mc.field_71462_r));
        assertEquals("[Gizmo Speed: 1.0x]", drawn.toString());

        // With the setting off the gizmo is disabled and the next draw event adds no text, leaving
        // only the one string from before.
        Chameleon.enableGizmos.set(false);
        assertFalse(new ModelGizmo().isEnabled());
        MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(this.mc.field_71462_r));
        assertEquals(1, drawn.size());
    }
}
