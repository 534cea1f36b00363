/*
 * Exercises a fresh ModelGizmo under the fixed camera from the class comment: hover tests per
 * mode, translate, rotate and scale drags, modal keys, undo and redo, and the speed and
 * notification text. project installs the matrices and viewport, counts onTransformChanged calls,
 * and sets the private plane-square positions by reflection; drag calls the private drag methods
 * the same way. A drag writes into a GuiTransformations while openEditor's editor shows it, and
 * otherwise into the AnimatedPoseTransform given by setTransform. reset puts back the screen, the
 * font and the gizmo switch.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector2f;

import braridor.chameleon.Chameleon;
import braridor.chameleon.LaunchRunner;
import braridor.chameleon.metamorph.editor.gizmo.GizmoMode.Handle;
import braridor.chameleon.metamorph.pose.AnimatedPoseTransform;
import braridor.mclib.client.gui.framework.GuiBase;
import braridor.mclib.client.gui.framework.elements.input.GuiTransformations;
import braridor.mclib.config.values.ValueBoolean;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;
import braridor.metamorph.client.gui.editor.GuiMorphsList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.input.Keyboard;

/**
 * The gizmo seen by a camera 5 blocks in front of the pivot with an orthographic projection on a
 * 100 px view: the pivot is at (50, 50) and one block is 50 px.
 */
@RunWith(LaunchRunner.class)
public class ModelGizmoTest
{
    /**
     * Column-major: MV moves the scene 5 blocks along -z, and PROJ is the identity with z negated,
     * an orthographic view.
     */
    static final float[] MV = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, -5, 1};
    static final float[] PROJ = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};

    private Minecraft mc = Minecraft.func_71410_x();
    private FontRenderer font = this.mc.field_71466_p;
    private ModelGizmo g = new ModelGizmo();
    private GuiAbstractMorph editor;
    private int changes;

    @After
    public void reset()
    {
        this.mc.field_71462_r = null;
        this.mc.field_71466_p = this.font;
        Chameleon.enableGizmos = null;
    }

    private ModelGizmo project() throws Exception
    {
        this.g.setProjectionForTest(MV, PROJ, new int[] {0, 0, 100, 100}, 100, 1, 50, 50, 50, -50, 40);
        // changes counts every notification, checked as 2 after one click, drag and release.
        this.g.onTransformChanged = () -> this.changes++;

        /* The plane squares where captureAndRender puts them for this camera */
        String[] planes = {"planeXY", "planeXZ", "planeYZ"};
        // XY sits 11 px right of and 11 px above the pivot at (50, 50), XZ 11 px right, YZ 11 px
        // above.
        float[][] at = {{61, 39}, {61, 50}, {50, 39}};

        for (int i = 0; i < 3; i++)
        {
            Field field = ModelGizmo.class.getDeclaredField(planes[i]);

            field.setAccessible(true);
            ((Vector2f) field.get(this.g)).set(at[i][0], at[i][1]);
        }

        return this.g;
    }

    private GuiTransformations openEditor()
    {
        // A GuiAbstractMorph with a morph list and a GuiTransformations, made the current screen,
        // so gizmo drags write into trans and mark the morph list dirty.
        GuiBase screen = new GuiBase();
        GuiTransformations trans = new GuiTransformations(this.mc);

        this.editor = new GuiAbstractMorph(this.mc);
        this.editor.morphs = new GuiMorphsList();
        this.editor.add(trans);
        screen.root.add(this.editor);
        this.mc.field_71462_r = screen;

        return trans;
    }

    /** Records the text that the game's font draws; the tests put the font back after */
    public static List<String> recordText()
    {
        // Overrides the font draw call the gizmo uses for its text: it keeps each string and draws
        // nothing.
        List<String> drawn = new ArrayList<String>();

        Minecraft.func_71410_x().field_71466_p = new FontRenderer()
        {
            @Override
            public int func_175063_a(String text, float x, float y, int color)
            {
                drawn.add(text);

                return 0;
            }
        };

        return drawn;
    }

    private void drag(String name, float x, float y) throws Exception
    {
        Method method = ModelGizmo.class.getDeclaredMethod(name, float.class, float.class, boolean.class);

        method.setAccessible(true);
        // Passes true as the method's boolean, which changes the result, as the later asserts
        // against mouseDragged show.
        method.invoke(this.g, x, y, true);
    }

    private Handle hover(float x, float y)
    {
        this.g.updateHover(x, y);

        return this.g.hoveredHandle;
    }

    private static void assertRotation(AnimatedPoseTransform t, double x, double y, double z)
    {
        assertEquals(x, Math.toDegrees(t.rotateX), 0.01);
        assertEquals(y, Math.toDegrees(t.rotateY), 0.01);
        assertEquals(z, Math.toDegrees(t.rotateZ), 0.01);
    }

    /* Job 12 */
    @Test
    public void hoverFindsTheHandleUnderTheMouse() throws Exception
    {
        // Before project there is no projection, so nothing is hit even at the pivot.
        assertEquals(Handle.NONE, hover(50, 50));
        project();
        // Translate mode: the centre is near the pivot, the X arrow runs right to about 99, one
        // block, the Y arrow up, and each plane square is hit near where project put it.
        assertEquals(Handle.CENTER, hover(52, 48));
        assertEquals(Handle.AXIS_X, hover(99, 52));
        assertEquals(Handle.AXIS_Y, hover(50, 2));
        assertEquals(Handle.AXIS_Y, hover(48, 25));
        assertEquals(Handle.PLANE_XY, hover(64, 34));
        assertEquals(Handle.PLANE_XZ, hover(65, 52));
        assertEquals(Handle.PLANE_YZ, hover(48, 35));
        assertEquals(Handle.NONE, hover(90, 90));

        // Scale mode keeps the axes but has no plane squares, so (64, 34) hits nothing.
        this.g.mode = GizmoMode.SCALE;
        assertEquals(Handle.AXIS_X, hover(75, 53));
        assertEquals(Handle.AXIS_Y, hover(48, 35));
        assertEquals(Handle.NONE, hover(64, 34));

        // Rotate mode hits rings instead: X below the pivot, Y to its right, Z up and to the
        // right.
        this.g.mode = GizmoMode.ROTATE;
        assertEquals(Handle.CENTER, hover(52, 48));
        assertEquals(Handle.AXIS_X, hover(53, 75));
        assertEquals(Handle.AXIS_Y, hover(75, 52));
        assertEquals(Handle.AXIS_Z, hover(78, 22));
        assertEquals(Handle.NONE, hover(90, 90));

        /* Switched off, it leaves clicks, keys and drags alone */
        this.g.setTransform(new AnimatedPoseTransform());
        // While enabled, a click on the centre is consumed; once the switch is off, drags, hover,
        // clicks and keys all report no effect and the mode stays ROTATE.
        assertTrue(this.g.mouseClicked(52, 48, 0));
        Chameleon.enableGizmos = new ValueBoolean("enable_gizmos", false);
        assertFalse(this.g.mouseDragged(90, 90));
        this.g.mouseReleased();
        assertEquals(Handle.NONE, hover(52, 48));
        assertFalse(this.g.mouseClicked(52, 48, 0));
        assertFalse(this.g.handleKey(Keyboard.KEY_G));
        assertEquals(GizmoMode.ROTATE, this.g.mode);
    }

    /* Job 13 */
    @Test
    public void dragWritesIntoTheVisibleEditor() throws Exception
    {
        GuiTransformations trans = openEditor();

        project();
        assertTrue(this.g.mouseClicked(99, 50, 0));
        assertEquals(Handle.AXIS_X, this.g.activeHandle);
        // 25 px to the right is half a block at 50 px per block, so tx is 0.5 and ty stays.
        assertTrue(this.g.mouseDragged(124, 50));
        assertEquals(0.5, trans.tx.value, 1e-4);
        assertEquals(0, trans.ty.value, 1e-4);
        assertTrue(this.editor.morphs.dirty);
        this.g.mouseReleased();
        assertFalse(this.g.isDragging());
        assertEquals(2, this.changes);
    }

    @Test
    public void translateHandles() throws Exception
    {
        GuiTransformations trans = openEditor();

        project().startModal(61, 39, Handle.PLANE_XY);
        // 10 px right and 10 px up on the XY square give 0.2 on both axes.
        this.g.mouseDragged(71, 29);
        assertEquals(0.2, trans.tx.value, 1e-4);
        assertEquals(0.2, trans.ty.value, 1e-4);
        this.g.confirmModal();

        /* Seen edge on, the XZ plane moves along the screen axes */
        this.g.startModal(61, 50, Handle.PLANE_XZ);
        // tx gains another 0.2 while ty and tz keep their values.
        this.g.mouseDragged(71, 40);
        assertEquals(0.4, trans.tx.value, 1e-4);
        assertEquals(0.2, trans.ty.value, 1e-4);
        assertEquals(0, trans.tz.value, 1e-4);
        this.g.confirmModal();

        this.g.speedMultiplier = 2;
        // With speed 2, 10 px right and 5 px up give 0.4 and 0.03 + 0.2 = 0.23.
        trans.fillSetT(0, 0.03, 0);
        this.g.startModal(50, 50, Handle.CENTER);
        this.g.mouseDragged(60, 45);
        assertEquals(0.4, trans.tx.value, 1e-4);
        assertEquals(0.23, trans.ty.value, 1e-4);
        // The flagged call from the start (50, 50) to (51, 51) lands on 0.0625 and 0 instead of
        // the plain 0.04 and -0.01.
        drag("dragTranslate", 51, 51);
        assertEquals(0.0625, trans.tx.value, 1e-6);
        assertEquals(0, trans.ty.value, 1e-6);
        // Cancelling puts ty back to its 0.03, as the check below shows.
        this.g.cancelModal();

        this.g.speedMultiplier = 1;
        this.g.startModal(99, 50, Handle.AXIS_X);
        // On the X axis, 25.5 px would be 0.51; the flagged call gives 0.5, and ty keeps 0.03.
        drag("dragTranslate", 124.5F, 50);
        assertEquals(0.5, trans.tx.value, 1e-6);
        assertEquals(0.03, trans.ty.value, 1e-6);
    }

    @Test
    public void rotateHandles() throws Exception
    {
        AnimatedPoseTransform t = new AnimatedPoseTransform();

        project().mode = GizmoMode.ROTATE;
        this.g.setTransform(t);

        // Each drag runs once against the bone's local axes and once against the global ones.
        for (boolean global : new boolean[] {false, true})
        {
            this.g.forceGlobalOrientationForTest = global;
            turn(t, 78.28F, 78.28F, 90, 50);
            assertEquals(Handle.AXIS_Z, this.g.activeHandle);
            // With X already at 90, the same quarter-circle drag on the Z ring turns about local
            // Z, which shows as -45 about Y, or about global Z, 45 about Z.
            assertRotation(t, 90, global ? 0 : -45, global ? 45 : 0);

            /* The Y ring is seen edge on: the drag follows its screen tangent */
            turn(t, 75, 52, 130, 52);
            assertEquals(Handle.AXIS_Y, this.g.activeHandle);
            assertRotation(t, 90, global ? 57.2958 : 0, global ? 0 : 57.2958);

            // A drag from the centre turns like the Y ring; the flagged call then gives 60 instead
            // of 57.2958.
            turn(t, 50, 50, 145, 50);
            assertRotation(t, 90, global ? 57.2958 : 0, global ? 0 : 57.2958);
            drag("dragRotate", 145, 50);
            assertRotation(t, 90, global ? 60 : 0, global ? 0 : 60);
        }

        // forceGlobalOrientationForTest is still true from the loop's last pass, so the flagged Z
        // ring drag gives 60 about global Z.
        turn(t, 78.28F, 78.28F, 78.28F, 78.28F);
        drag("dragRotate", 89.39F, 43.05F);
        assertRotation(t, 90, 0, 60);
    }

    private void turn(AnimatedPoseTransform t, float x0, float y0, float x1, float y1)
    {
        this.g.mouseReleased();
        t.rotateX = (float) Math.PI / 2;
        t.rotateY = t.rotateZ = 0;
        this.g.mouseClicked(x0, y0, 0);
        this.g.mouseDragged(x1, y1);
    }

    @Test
    public void scaleHandles() throws Exception
    {
        GuiTransformations trans = openEditor();

        project().mode = GizmoMode.SCALE;
        this.g.mouseClicked(99, 50, 0);
        // 48.5625 px along the X arrow double sx; the flagged call at 30 px gives 1.6.
        this.g.mouseDragged(99 + 48.5625F, 50);
        assertEquals(2, trans.sx.value, 1e-4);
        assertEquals(1, trans.sy.value, 1e-4);
        drag("dragScale", 99 + 30, 50);
        assertEquals(1.6, trans.sx.value, 1e-4);
        // Dragging far past the pivot stops sx at 0.001 instead of zero or a negative scale.
        this.g.mouseDragged(-200, 50);
        assertEquals(0.001, trans.sx.value, 1e-6);
        this.g.mouseReleased();

        trans.fillSetS(1, 2, 3);
        // A centre drag scales all three axes by one factor: 85 px down halve (1, 2, 3), and the
        // flagged call to (90, 50) gives 1.4 times.
        this.g.mouseClicked(50, 50, 0);
        this.g.mouseDragged(50, 135);
        assertEquals(0.5, trans.sx.value, 1e-4);
        assertEquals(1.5, trans.sz.value, 1e-4);
        drag("dragScale", 90, 50);
        assertEquals(1.4, trans.sx.value, 1e-4);
        assertEquals(4.2, trans.sz.value, 1e-4);
    }

    @Test
    public void poseTransformSignsAndUnits() throws Exception
    {
        AnimatedPoseTransform t = new AnimatedPoseTransform();

        project().setTransform(t);
        this.g.mouseClicked(99, 50, 0);
        this.g.mouseDragged(124, 50);
        // Half a block to the right lands as -8 in the pose transform: 16 per block, X counted
        // negative.
        assertEquals(-8, t.x, 1e-3);
        this.g.mouseReleased();

        /* Blockbuster poses count Y and Z the other way round */
        GuiTransformations trans = openEditor();

        this.g.forceBlockbusterPoseForTest = true;
        this.g.startModal(50, 50, Handle.CENTER);
        this.g.mouseDragged(55, 40);
        // A centre drag 5 px right and 10 px up is 0.1 and 0.2 blocks, written as 1.6 and -3.2
        // with Y negated.
        assertEquals(1.6, trans.tx.value, 1e-3);
        assertEquals(-3.2, trans.ty.value, 1e-3);
        this.g.confirmModal();
        this.g.mode = GizmoMode.ROTATE;
        this.g.mouseClicked(78.28F, 78.28F, 0);
        this.g.mouseDragged(90, 50);
        assertEquals(-45, trans.rz.value, 1e-3);
        this.g.mouseReleased();
        this.g.mouseClicked(75, 52, 0);
        this.g.mouseDragged(130, 52);
        assertEquals(-57.2958, trans.ry.value, 1e-3);
        assertEquals(-45, trans.rz.value, 1e-3);
        // t.x is unchanged, so these drags went into the visible editor only.
        assertEquals(-8, t.x, 1e-3);

        /* Without a projection the Z axis points down left on screen */
        ModelGizmo unprojected = new ModelGizmo();

        unprojected.forceBlockbusterPoseForTest = true;
        trans.fillSetR(0, 0, 0);
        // A gizmo without setProjectionForTest still drags, with its Z axis going down and to the
        // left on screen.
        unprojected.startModal(0, 0, Handle.AXIS_Z);
        unprojected.mouseDragged(-40, 40);
        assertEquals(-14, trans.tz.value, 1e-3);
    }

    /* Job 14 */
    @Test
    public void modalKeys()
    {
        AnimatedPoseTransform t = new AnimatedPoseTransform();

        this.g.setTransform(t);
        t.x = 1;
        // S switches to scale mode without starting a modal, and the following G only switches
        // back to translate.
        assertTrue(this.g.handleKey(Keyboard.KEY_S));
        assertEquals(GizmoMode.SCALE, this.g.mode);
        assertTrue(this.g.handleKey(Keyboard.KEY_G));
        assertFalse(this.g.isModal);
        // Axis keys have no effect outside a modal.
        assertFalse(this.g.handleKey(Keyboard.KEY_X));

        // The first G starts the modal on the centre; each further G steps to the next handle,
        // after Z wrapping round to the centre.
        Handle[] aims = {Handle.CENTER, Handle.AXIS_X, Handle.AXIS_Y, Handle.AXIS_Z, Handle.CENTER};

        for (Handle aim : aims)
        {
            assertTrue(this.g.handleKey(Keyboard.KEY_G));
            assertEquals(aim, this.g.activeHandle);
        }

        assertTrue(this.g.isModal);
        this.g.handleKey(Keyboard.KEY_Z);
        assertEquals(Handle.AXIS_Z, this.g.activeHandle);
        this.g.handleKey(Keyboard.KEY_X);
        this.g.mouseDragged(40, 30);
        assertEquals(-7, t.x, 1e-4);
        // A right click cancels the modal and puts t.x back to 1.
        assertTrue(this.g.mouseClicked(0, 0, 1));
        assertFalse(this.g.isModal);
        assertEquals(1, t.x, 1e-4);

        this.g.handleKey(Keyboard.KEY_G);
        this.g.mouseDragged(40, 0);
        this.g.handleKey(Keyboard.KEY_ESCAPE);
        assertEquals(1, t.x, 1e-4);

        this.g.handleKey(Keyboard.KEY_G);
        this.g.mouseDragged(40, 0);
        // R during a modal switches to rotate and drops the drag, as Escape did.
        this.g.handleKey(Keyboard.KEY_R);
        assertEquals(GizmoMode.ROTATE, this.g.mode);
        assertFalse(this.g.isModal);
        assertEquals(1, t.x, 1e-4);

        t.x = 2;
        this.g.handleKey(Keyboard.KEY_R);
        this.g.handleKey(Keyboard.KEY_Y);
        this.g.mouseDragged(70, 0);
        assertEquals(57.2958, Math.toDegrees(t.rotateY), 1e-3);
        assertTrue(this.g.mouseClicked(0, 0, 0));
        assertFalse(this.g.isModal);
        // Undo restores the snapshot taken when the modal began, including t.x, which was set to 2
        // directly before it; this was the only entry, so a second undo fails.
        assertTrue(this.g.undo());
        assertEquals(0, t.rotateY, 1e-6);
        assertEquals(2, t.x, 1e-6);
        assertFalse(this.g.undo());
    }

    /* Job 15 */
    @Test
    public void undoAndRedoWriteBackIntoTheirTargets() throws Exception
    {
        GuiTransformations trans = openEditor();
        AnimatedPoseTransform t = new AnimatedPoseTransform();

        project().setTransform(t);
        this.g.mouseClicked(99, 50, 0);
        this.g.mouseDragged(124, 50);
        this.g.mouseReleased();
        // Hiding trans sends the next drag to t, so the history holds one entry per target.
        trans.setVisible(false);
        this.g.mouseClicked(99, 50, 0);
        this.g.mouseDragged(124, 50);
        this.g.mouseReleased();
        // A click and release without moving adds no history entry: the two undos below reach both
        // drags.
        this.g.mouseClicked(99, 50, 0);
        this.g.mouseReleased();
        assertEquals(-0.5, t.x, 1e-4);

        // Undo runs newest first: t goes back to 0, then trans to 0.
        assertTrue(this.g.undo());
        assertEquals(0, t.x, 1e-4);
        assertEquals(0.5, trans.tx.value, 1e-4);
        assertTrue(this.g.undo());
        assertEquals(0, trans.tx.value, 1e-4);
        assertFalse(this.g.undo());
        assertTrue(this.g.redo());
        assertEquals(0.5, trans.tx.value, 1e-4);
        assertEquals(0, t.x, 1e-4);

        this.g.mouseClicked(99, 50, 0);
        this.g.mouseDragged(74, 50);
        this.g.mouseReleased();
        // A new drag after an undo clears what redo could bring back.
        assertEquals(0.5, t.x, 1e-4);
        assertFalse(this.g.redo());
    }

    @Test
    public void historyRules()
    {
        AnimatedPoseTransform t = new AnimatedPoseTransform();

        this.g.setTransform(t);

        // 51 confirmed steps of -16 each; the history keeps the last 50, so after 50 undos t.x is
        // still -16 from the first step.
        for (int i = 0; i < 51; i++)
        {
            this.g.startModal(0, 0, Handle.CENTER);
            this.g.mouseDragged(80, 0);
            this.g.confirmModal();
        }

        for (int i = 0; i < 50; i++)
        {
            assertTrue(this.g.undo());
        }

        assertFalse(this.g.undo());
        assertEquals(-16, t.x, 1e-3);

        ModelGizmo.TransformSnapshot a = new ModelGizmo.TransformSnapshot(1, 2, 3, 4, 5, 6, 7, 8, 9, null, null);

        // A null snapshot always differs; a change of 0.00005 in one value counts as the same, a
        // change of 0.001 as different.
        assertTrue(a.differsFrom(null));
        assertFalse(a.differsFrom(new ModelGizmo.TransformSnapshot(1, 2, 3, 4, 5, 6, 7, 8, 9.00005F, null, null)));
        assertTrue(a.differsFrom(new ModelGizmo.TransformSnapshot(1, 2, 3, 4, 5, 6, 7, 8, 9.001F, null, null)));
        assertTrue(a.differsFrom(new ModelGizmo.TransformSnapshot(1, 2, 3, 4, 5.001F, 6, 7, 8, 9, null, null)));
    }

    /* Job 16 */
    @Test
    public void speedAndNotifications()
    {
        List<String> drawn = recordText();
        ScaledResolution sr = new ScaledResolution(this.mc);
        // From 1, a notch up gives 1.5, a notch down from 1.5 gives 1, and below 1 a notch moves
        // by 0.1; the speed stays between 0.1 and 20.
        float[] steps = {1.5F, 1, 0.9F, 1};
        int[] wheel = {120, -120, -120, 120};

        this.g.renderNotification(sr);
        assertTrue(drawn.isEmpty());

        for (int i = 0; i < steps.length; i++)
        {
            this.g.handleScroll(wheel[i]);
            assertEquals(steps[i], this.g.speedMultiplier, 1e-6);
        }

        for (int i = 0; i < 30; i++)
        {
            this.g.handleScroll(-1);
        }

        assertEquals(0.1, this.g.speedMultiplier, 1e-6);

        for (int i = 0; i < 40; i++)
        {
            this.g.handleScroll(1);
        }

        assertEquals(20, this.g.speedMultiplier, 1e-6);
        this.g.speedMultiplier = 5;
        this.g.handleScroll(1);
        // At 5 a notch up gives 6; a notch down then brings it back to 5, which the notification
        // shows.
        assertEquals(6, this.g.speedMultiplier, 1e-6);
        this.g.handleScroll(-1);
        this.g.renderNotification(sr);
        assertEquals("[Gizmo Speed: 5.0x]", drawn.toString());

        this.g.setTransform(new AnimatedPoseTransform());
        this.g.startModal(0, 0, Handle.CENTER);
        this.g.mouseDragged(8, 0);
        this.g.renderNotification(sr);
        // During a modal the notification shows the mode, the mouse hints and the speed, after the
        // speed line still recorded at index 0.
        assertEquals("Translate (G) [Free]", drawn.get(1));
        assertEquals("Left Click: Confirm | Right Click/ESC: Cancel", drawn.get(2));
        assertEquals("Speed: 5.0x", drawn.get(3));
        this.g.confirmModal();
        this.g.undo();
        drawn.clear();
        this.g.renderNotification(sr);
        this.g.redo();
        this.g.renderNotification(sr);
        // Both undo and redo show a notification.
        assertEquals("[Undo, Redo]", drawn.toString());
    }
}
