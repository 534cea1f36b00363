/*
 * Posts Forge draw-screen events while the shared ModelGizmo runs a modal translate, checking that
 * the Pre event moves the transform after the host's mouse and that the Post event draws the mode
 * box on a GuiBase screen but not on a plain GuiScreen. Because the gizmo is the shared INSTANCE,
 * reset cancels any modal, drops the transform and puts back the screen and font, so later tests
 * start clean.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import static org.junit.Assert.*;

import java.util.List;

import braridor.chameleon.ChameleonTest;
import braridor.chameleon.LaunchRunner;
import braridor.chameleon.metamorph.pose.AnimatedPoseTransform;
import braridor.mclib.client.gui.framework.GuiBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent.DrawScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.input.Keyboard;

@RunWith(LaunchRunner.class)
public class GizmoInputHandlerTest
{
    private Minecraft mc = Minecraft.func_71410_x();
    private FontRenderer font = this.mc.field_71466_p;
    private ModelGizmo g = ModelGizmo.INSTANCE;

    @After
    public void reset()
    {
        this.g.cancelModal();
        this.g.setTransform(null);
        this.mc.field_71462_r = null;
        this.mc.field_71466_p = this.font;
    }

    /* Job 17 */
    @Test
    public void drawEventsFollowTheDragAndDrawTheModalBox() throws Exception
    {
        AnimatedPoseTransform t = new AnimatedPoseTransform();
        List<String> drawn = ModelGizmoTest.recordText();

        ChameleonTest.start();
        this.mc.field_71462_r = new GuiBase();
        this.g.setTransform(t);
        this.g.mode = GizmoMode.TRANSLATE;
        this.g.speedMultiplier = 1;
        // G starts a modal translate on the set transform, which the events below then drive.
        this.g.handleKey(Keyboard.KEY_G);

        /* The host's mouse is at the bottom left: (0, 479) on the display, GUI scale 2 */
        MinecraftForge.EVENT_BUS.post(new DrawScreenEvent.Pre(this.mc.field_71462_r));
        // The Pre event alone applies the drag from the host's mouse position given above.
        assertEquals(-239.5 / 80, t.y, 1e-4);
        MinecraftForge.EVENT_BUS.post(new DrawScreenEvent.Post(this.mc.field_71462_r));
        // The box text is caught by the recording font from ModelGizmoTest.recordText.
        assertTrue(drawn.contains("Translate (G) [Free]"));

        drawn.clear();
        this.mc.field_71462_r = new GuiScreen();
        MinecraftForge.EVENT_BUS.post(new DrawScreenEvent.Post(this.mc.field_71462_r));
        // On a screen that is not a GuiBase the Post event draws nothing.
        assertTrue(drawn.isEmpty());
    }
}
