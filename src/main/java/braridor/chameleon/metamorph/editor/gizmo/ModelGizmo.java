/*
 * Draws an interactive translate, rotate and scale gizmo around the bone being rendered and turns
 * mouse and keyboard input into edits of that bone's pose values. captureAndRender reads the GL
 * modelview, projection and viewport, projects the pivot, axis tips, plane squares and ring points
 * into GUI pixels and refreshes hover. A click on a handle or a G/R/S key then calls setupDrag,
 * which freezes those matrices and screen points and builds the parent-to-eye mapping, after which
 * each mouseDragged step recomputes the values from the ones captured at drag start. Values go
 * either to a visible GuiTransformations panel or straight into an AnimatedPoseTransform, and a
 * finished gesture that changed anything is pushed as one before/after record onto a bounded undo
 * stack.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import braridor.chameleon.Chameleon;
import braridor.chameleon.metamorph.pose.AnimatedPoseTransform;
import braridor.mclib.client.gui.framework.GuiBase;
import braridor.mclib.client.gui.framework.elements.input.GuiTransformations;
import braridor.mclib.client.gui.framework.elements.utils.GuiContext;
import braridor.metamorph.client.gui.editor.GuiAbstractMorph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

/**
 * Stateful Blender-style transform gizmo overlay.
 *
 * captureAndRender() reads the current GL modelview/projection, extracts the
 * bone axes from it and projects every handle, plane and ring with the same
 * matrices used by the renderer. Mouse drags are then mapped from screen space
 * back into the pose values.
 *
 * Keyboard modal transforms use a G/R/S + X/Y/Z workflow.
 */
public class ModelGizmo {
    /**
     * Single shared instance: the static renderAxisOrGizmo works on it, so the renderer and the
     * GUI input handlers must go through this object for hover, drag and history state to line up.
     */
    public static final ModelGizmo INSTANCE = new ModelGizmo();

    /**
     * Direct buffers reused on every capture; project() hands them to gluProject, so projections
     * always use the matrices read by the most recent captureAndRender call.
     */
    private static final FloatBuffer MODELVIEW = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer PROJECTION = BufferUtils.createFloatBuffer(16);
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);
    /**
     * Receives the window-space x, y and depth written by gluProject.
     */
    private static final FloatBuffer WIN_POS = BufferUtils.createFloatBuffer(3);

    /**
     * NONE hides the gizmo entirely: captureAndRender then skips drawing and leaves projected
     * false, so clicks fall through.
     */
    public GizmoMode mode = GizmoMode.TRANSLATE;
    /**
     * Recomputed by updateHover while no drag is active; activeHandle becomes non-NONE only while
     * a drag or modal transform runs, which is exactly what isDragging reports.
     */
    public GizmoMode.Handle hoveredHandle = GizmoMode.Handle.NONE;
    public GizmoMode.Handle activeHandle = GizmoMode.Handle.NONE;
    /**
     * Fallback target, written only when resolveTransformations finds no usable panel; its X
     * translation is stored negated and its rotations in radians.
     */
    public AnimatedPoseTransform transform;
    /**
     * Preferred write target, chosen by resolveTransformations; when set, every apply method
     * writes to it and ignores transform.
     */
    public GuiTransformations activeTransformations;
    /**
     * Run after each drag step, on release, confirm, cancel, undo and redo so the caller can
     * refresh whatever depends on the pose.
     */
    public Runnable onTransformChanged;

    /**
     * GUI-pixel positions of the pivot and the three axis tips from the last successful
     * projection; setupDrag copies them into the drag fields so handles do not move under the
     * cursor mid-drag.
     */
    private final Vector2f screenPivot = new Vector2f();
    private final Vector2f screenX = new Vector2f();
    private final Vector2f screenY = new Vector2f();
    private final Vector2f screenZ = new Vector2f();
    /**
     * Screen centres of the three plane squares, placed at 0.23 of the compensated axis length
     * along both of their axes.
     */
    private final Vector2f planeXY = new Vector2f();
    private final Vector2f planeXZ = new Vector2f();
    private final Vector2f planeYZ = new Vector2f();

    /**
     * Each ring is treated as a closed polyline of this many points; distToPolyline joins the last
     * point back to the first.
     */
    private static final int RING_SEGS = 32;
    private final Vector2f[] ringX = new Vector2f[RING_SEGS];
    private final Vector2f[] ringY = new Vector2f[RING_SEGS];
    private final Vector2f[] ringZ = new Vector2f[RING_SEGS];

    /**
     * Gizmo size in eye units, proportional to the pivot's distance from the camera and never
     * below 0.01; it also feeds the reference axis length used during drags.
     */
    private float screenScale = 0.5F;
    /**
     * True only when the pivot and all three tips projected in front of the camera; clicks and
     * hover are ignored while false and setupDrag falls back to a default camera.
     */
    private boolean projected = false;
    /**
     * Plain-array copies of the last captured matrices and viewport, kept so a later drag can
     * start from them after the GL state has changed.
     */
    private final float[] liveMV = new float[16];
    private final float[] liveProj = new float[16];
    private final int[] liveViewport = new int[4];
    /**
     * GUI scale factor and display height in effect when the live matrices were captured; both are
     * needed to convert window pixels to GUI pixels consistently.
     */
    private float liveScaleFactor = 1.0F;
    private int liveDisplayHeight = 480;
    /**
     * Multiplier for mouse translation/rotation/scale speed, adjusted with the
     * scroll wheel from 0.1 (precision) to 20.0 (fast).
     */
    public float speedMultiplier = 1.0F;
    /**
     * Start time of the speed or undo/redo toast; renderNotification shows it for
     * NOTIFICATION_DURATION milliseconds after this.
     */
    private long notificationTime = 0;
    private static final long NOTIFICATION_DURATION = 1800L;

    /**
     * A modal transform is started from the keyboard: mouse motion drives it without a button
     * held, left click confirms, right click or ESC cancels, and mouseReleased ignores it.
     */
    public boolean isModal = false;
    /**
     * Values at modal start in editor units; cancelModal writes them back verbatim.
     */
    public float modalBackupX, modalBackupY, modalBackupZ;
    public float modalBackupRotX, modalBackupRotY, modalBackupRotZ;
    public float modalBackupScaleX, modalBackupScaleY, modalBackupScaleZ;
    /**
     * Translation, scale and the free trackball use the total delta from startMouse, while ring
     * rotation uses the per-step delta from lastMouse.
     */
    private float startMouseX, startMouseY;
    private float lastMouseX;
    private float lastMouseY;

    /**
     * Values read by captureInitialValues in editor units (degrees, panel sign for X); every drag
     * step rebuilds the result from these instead of adding onto the current values, so rounding
     * never accumulates.
     */
    private float initialX, initialY, initialZ;
    private float initialRotX, initialRotY, initialRotZ;
    private float initialScaleX, initialScaleY, initialScaleZ;
    /**
     * Signed ring angle in radians passed to GizmoRenderer for the angle display; reset to zero
     * for the trackball and at the end of each gesture.
     */
    private float currentAngleDelta;

    /**
     * Frozen copies of the projection, viewport and screen conversion taken in setupDrag, used by
     * every ray cast for the rest of the drag.
     */
    private final float[] dragProj = new float[16];
    private final int[] dragViewport = new int[4];
    private float dragScaleFactor = 1.0F;
    private int dragDisplayHeight = 480;
    /**
     * Bone frame extracted from the live modelview at drag start; its axes, pivot and view
     * direction define every eye-space computation in the drag.
     */
    private GizmoMath.Basis dragBasis;
    /**
     * GUI pixels per eye unit at the pivot depth; pxToBlocks is speedMultiplier divided by this,
     * so with 60 px per block a 30 px drag moves 0.5 block at speed 1.
     */
    private float dragPixelsPerBlock = 60.0F;
    /**
     * Expected on-screen length of an unforeshortened axis, at least 24 px; used to judge
     * foreshortening and to scale rotation and scale sensitivity.
     */
    private float dragRefAxisPixels = 70.0F;
    private final Vector2f dragPivot = new Vector2f();
    private final Vector2f dragScreenX = new Vector2f();
    private final Vector2f dragScreenY = new Vector2f();
    private final Vector2f dragScreenZ = new Vector2f();
    /** Parent-space axes expressed in eye space, used to decompose a translation. */
    private final Vector3f dragParentMoveX = new Vector3f(1, 0, 0);
    /**
     * Each holds the sign-adjusted column of the parent frame; dragTranslate solves the eye
     * displacement against these three vectors.
     */
    private final Vector3f dragParentMoveY = new Vector3f(0, 1, 0);
    private final Vector3f dragParentMoveZ = new Vector3f(0, 0, 1);
    /**
     * 16 when values are stored in 1/16 block units, 1 when they are stored in blocks.
     */
    private float dragUnitMultiplier = 16.0F;
    /**
     * Per-axis signs that map stored rotation degrees to GL rotation degrees and back; multiplying
     * by the same sign converts in both directions.
     */
    private float dragRotSignX = 1.0F;
    private float dragRotSignY = 1.0F;
    private float dragRotSignZ = 1.0F;

    /**
     * Test hooks: force the Blockbuster pose path or the transform orientation
     * without a live GUI. Package-private so ordinary UI code can't depend on them.
     */
    boolean forceBlockbusterPoseForTest = false;
    /**
     * Null means the orientation is read from GuiStaticTransformOrientation; TRUE or FALSE
     * overrides it.
     */
    Boolean forceGlobalOrientationForTest = null;

    /**
     * Live GL rotation and scale of the bone being drawn, recorded by the
     * renderer so drag setup can divide them out of the captured modelview.
     */
    private boolean hasLiveBoneGlState = false;
    /**
     * Set only by setLiveCubeGlState; with live state present it keeps glReverted false even in
     * global orientation.
     */
    private boolean liveBoneSkipGlobalRevert = false;
    /**
     * ZYX rotation built from the recorded live angles; setupDrag uses its transpose as the
     * inverse to strip the bone rotation from the modelview.
     */
    private final Matrix3f liveBoneGlRot = new Matrix3f();
    private float liveBoneGlScaleX = 1.0F;
    private float liveBoneGlScaleY = 1.0F;
    private float liveBoneGlScaleZ = 1.0F;

    /** Rotation mode captured when setupDrag() starts, limited to local/global. */
    private boolean dragRotIsGlobal;

    /**
     * Marks this rotation drag as a circular drag of a single-axis ring: the cursor
     * move is turned into a signed angle swept around the gizmo centre and added to
     * the accumulated ring angle.
     */
    private boolean dragCircularRotate;
    /** +1/-1: resolved once per grab from whether the axis faces the camera. */
    private float dragRotateSign = 1.0F;
    /** Screen-space tangent used when the circular sweep can't be measured. */
    private float dragFallbackTX = 1.0F;
    /**
     * Y component of the fallback tangent, already in GUI coordinates where Y grows downward.
     */
    private float dragFallbackTY = 0.0F;
    /**
     * Cursor angle around the frozen pivot at the previous sample, measured with Y negated so a
     * counterclockwise screen sweep is positive.
     */
    private double prevCursorAngle;
    /**
     * Sum of all ring steps since the last setupDrag, in degrees; snapping is applied to this
     * total, not to the steps.
     */
    private float accumRotateDeg;

    /**
     * Rotation matrix at drag start. Drag rotations are composed onto this
     * matrix, and Euler angles are only extracted from the result for display
     * and writeback.
     */
    private final Matrix3f dragInitialRotMat = new Matrix3f();
    /** Parent/local-pose-space -> eye mapping shared by translation and rotation. */
    private final Matrix3f dragParentToEye = new Matrix3f();
    /** Current tracked rotation matrix for the active drag. */
    private final Matrix3f dragTrackMat = new Matrix3f();
    /** Euler angles most recently extracted by the drag, used to keep the next extraction continuous. */
    private float lastTrackRx, lastTrackRy, lastTrackRz;

    /**
     * Immutable copy of the nine editor values together with the target they were read from, in
     * the same units as captureInitialValues.
     */
    public static class TransformSnapshot {
        public final float x, y, z;
        public final float rx, ry, rz;
        public final float sx, sy, sz;
        public final GuiTransformations transformations;
        public final AnimatedPoseTransform transform;

        public TransformSnapshot(float x, float y, float z, float rx, float ry, float rz, float sx, float sy, float sz, GuiTransformations transformations, AnimatedPoseTransform transform) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.transformations = transformations;
            this.transform = transform;
        }

        /**
         * Compares component-wise with a 0.0001 tolerance; a null other always counts as
         * different, and the targets are not compared.
         */
        public boolean differsFrom(TransformSnapshot other) {
            if (other == null) return true;
            return Math.abs(x - other.x) > 0.0001F || Math.abs(y - other.y) > 0.0001F || Math.abs(z - other.z) > 0.0001F ||
                   Math.abs(rx - other.rx) > 0.0001F || Math.abs(ry - other.ry) > 0.0001F || Math.abs(rz - other.rz) > 0.0001F ||
                   Math.abs(sx - other.sx) > 0.0001F || Math.abs(sy - other.sy) > 0.0001F || Math.abs(sz - other.sz) > 0.0001F;
        }

        /**
         * Writes back to the snapshot's own target, not the current one, so undo still reaches a
         * bone after the selection changed; a panel takes precedence over a transform.
         */
        public void apply() {
            if (transformations != null) {
                transformations.fillSetT(x, y, z);
                transformations.fillSetR(rx, ry, rz);
                transformations.fillSetS(sx, sy, sz);
            } else if (transform != null) {
                // Undoes the negation createSnapshot applied, and converts degrees back to radians
                // below.
                transform.x = -x;
                transform.y = y;
                transform.z = z;
                transform.rotateX = (float) Math.toRadians(rx);
                transform.rotateY = (float) Math.toRadians(ry);
                transform.rotateZ = (float) Math.toRadians(rz);
                transform.scaleX = sx;
                transform.scaleY = sy;
                transform.scaleZ = sz;
            }
        }
    }

    /**
     * One undoable gesture: undo applies before and redo applies after.
     */
    public static class HistoryRecord {
        public final TransformSnapshot before;
        public final TransformSnapshot after;

        public HistoryRecord(TransformSnapshot before, TransformSnapshot after) {
            this.before = before;
            this.after = after;
        }
    }

    /**
     * The newest record sits at the end of each list; pushHistory caps the undo list at 50
     * entries.
     */
    private final List<HistoryRecord> undoStack = new ArrayList<>();
    private final List<HistoryRecord> redoStack = new ArrayList<>();
    /**
     * Snapshot taken at the start of the current gesture; null means no gesture is pending, and
     * pushHistory consumes it.
     */
    private TransformSnapshot dragStartSnapshot;
    /**
     * Text shown in the toast instead of the speed label; handleScroll clears it so scrolling
     * always shows the speed.
     */
    private String customNotification = null;

    /**
     * Ring points are allocated once and then overwritten in place by every capture.
     */
    public ModelGizmo() {
        for (int i = 0; i < RING_SEGS; i++) {
            ringX[i] = new Vector2f();
            ringY[i] = new Vector2f();
            ringZ[i] = new Vector2f();
        }
    }

    /**
     * The wheel controls the speed of gizmo dragging, clamped between 0.1
     * (precision) and 20.0 (fast).
     */
    public void handleScroll(int dWheel) {
        // Scrolling should show the speed label, not a leftover undo/redo message.
        customNotification = null;
        // Step size grows with the speed: 0.1 below 1, 0.5 up to 5, 1 above; for example 0.9 up
        // gives 1.0 and 5.0 up gives 6.0.
        if (dWheel > 0) { // Scroll up -> Speed up
            if (speedMultiplier < 1.0F) speedMultiplier += 0.1F;
            else if (speedMultiplier < 5.0F) speedMultiplier += 0.5F;
            else speedMultiplier += 1.0F;
        } else if (dWheel < 0) { // Scroll down -> Slow down
            // The <= comparisons make 1.0 step down by 0.1 to 0.9 and 5.0 step down by 0.5 to 4.5,
            // mirroring the upward steps.
            if (speedMultiplier <= 1.0F) speedMultiplier -= 0.1F;
            else if (speedMultiplier <= 5.0F) speedMultiplier -= 0.5F;
            else speedMultiplier -= 1.0F;
        }
        // Rounding to one decimal removes drift from repeated 0.1 additions; then 0.1 down to 0.0
        // clamps back to 0.1 and 20 up to 21 clamps to 20.
        speedMultiplier = Math.max(0.1F, Math.min(20.0F, Math.round(speedMultiplier * 10.0F) / 10.0F));
        // Restarts the toast so the new speed is visible.
        notificationTime = System.currentTimeMillis();
    }

    /**
     * Assigning the same target is a no-op and keeps any running drag.
     */
    public void setTransform(AnimatedPoseTransform transform) {
        // Switching targets mid-drag drops the active handle and the gesture's start snapshot, so
        // the drag does not write into the new target and the next gesture's history starts fresh.
        if (this.transform != transform) {
            this.transform = transform;
            if (activeHandle != GizmoMode.Handle.NONE) {
                activeHandle = GizmoMode.Handle.NONE;
                dragStartSnapshot = null;
            }
        }
    }

    /**
     * A missing setting is treated as enabled.
     */
    public boolean isEnabled() {
        return Chameleon.enableGizmos == null || Chameleon.enableGizmos.get();
    }

    public boolean isDragging() {
        return activeHandle != GizmoMode.Handle.NONE;
    }

    /**
     * Decides whether values use Chameleon conventions: a case-insensitive class-name check on the
     * panel, otherwise a case-sensitive check on the open screen's class name, otherwise true
     * whenever a direct transform is set.
     */
    public boolean isChameleon() {
        if (activeTransformations != null) {
            return activeTransformations.getClass().getName().toLowerCase(Locale.ROOT).contains("chameleon");
        }
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71462_r != null) {
            return mc.field_71462_r.getClass().getName().contains("Chameleon");
        }
        return transform != null;
    }

    /** Records the bone's live GL rotation (ZYX Euler degrees) and scale. */
    public void setLiveBoneGlState(float rxDeg, float ryDeg, float rzDeg, float sx, float sy, float sz) {
        // A bone record always clears the skip flag, so global orientation still reverts the GL
        // rotation for it.
        hasLiveBoneGlState = true;
        liveBoneSkipGlobalRevert = false;
        // setupDrag later transposes this matrix to divide the bone's rotation out of the
        // modelview.
        liveBoneGlRot.set(GizmoMath.eulerZYXToMatrix(rxDeg, ryDeg, rzDeg));
        liveBoneGlScaleX = sx;
        liveBoneGlScaleY = sy;
        liveBoneGlScaleZ = sz;
    }

    /**
     * Records a cube's live GL state: the live rotation is the initial rotation
     * matrix times the pose rotation matrix, and the global revert is skipped.
     */
    public void setLiveCubeGlState(float initRxDeg, float initRyDeg, float initRzDeg, float poseRxDeg, float poseRyDeg, float poseRzDeg, float sx, float sy, float sz) {
        hasLiveBoneGlState = true;
        liveBoneSkipGlobalRevert = true;
        final Matrix3f rInit = GizmoMath.eulerZYXToMatrix(initRxDeg, initRyDeg, initRzDeg);
        final Matrix3f rPose = GizmoMath.eulerZYXToMatrix(poseRxDeg, poseRyDeg, poseRzDeg);
        // Initial rotation is applied before the pose rotation, so the single transpose in
        // setupDrag divides both out in the right order.
        liveBoneGlRot.mul(rInit, rPose);
        liveBoneGlScaleX = sx;
        liveBoneGlScaleY = sy;
        liveBoneGlScaleZ = sz;
    }

    /**
     * Draws the active model gizmo instead of plain colored axis lines when the
     * gizmo is enabled, capturing the live matrices for the next mouse click.
     *
     * @return true when interactive gizmo handles were drawn for this preview.
     */
    public static boolean renderAxisOrGizmo(float size) {
        // Clearing the recorded bone state means a drag begun from this capture divides out the
        // stored initial values rather than a rotation recorded for an earlier draw; the null
        // context makes the hover read the mouse directly.
        if (ModelGizmo.INSTANCE.isEnabled() && ModelGizmo.INSTANCE.mode != GizmoMode.NONE) {
            ModelGizmo.INSTANCE.hasLiveBoneGlState = false;
            ModelGizmo.INSTANCE.liveBoneSkipGlobalRevert = false;
            ModelGizmo.INSTANCE.captureAndRender(null);
            return true;
        }

        // Used when the gizmo is disabled or in NONE mode.
        drawDefaultAxis(size);
        return false;
    }

    public static void drawDefaultAxis(float size) {
        final Tessellator tessellator = Tessellator.func_178181_a();
        final BufferBuilder builder = tessellator.func_178180_c();

        // Three lines of length size from the origin along +X, +Y and +Z, each shading from black
        // to its axis colour; the width is reset to 1 afterwards.
        GL11.glLineWidth(5.0F);
        builder.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        builder.func_181662_b(0.0D, 0.0D, 0.0D).func_181666_a(0.0F, 0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(size, 0.0D, 0.0D).func_181666_a(1.0F, 0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(0.0D, 0.0D, 0.0D).func_181666_a(0.0F, 0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(0.0D, size, 0.0D).func_181666_a(0.0F, 1.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(0.0D, 0.0D, 0.0D).func_181666_a(0.0F, 0.0F, 0.0F, 1.0F).func_181675_d();
        builder.func_181662_b(0.0D, 0.0D, size).func_181666_a(0.0F, 0.0F, 1.0F, 1.0F).func_181675_d();
        tessellator.func_78381_a();

        GL11.glLineWidth(1.0F);
    }

    /**
     * Reads the current GL matrices, extracts the bone-local frame, projects
     * the handles into GUI space and draws the overlay.
     */
    public void captureAndRender(GuiContext context) {
        if (isEnabled() && mode != GizmoMode.NONE) {
            // clear() resets the buffer position so glGet writes from index 0; rewind() after
            // copying leaves the buffers ready for gluProject in project().
            MODELVIEW.clear();
            PROJECTION.clear();
            VIEWPORT.clear();
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MODELVIEW);
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PROJECTION);
            GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);

            MODELVIEW.get(liveMV);
            MODELVIEW.rewind();
            PROJECTION.get(liveProj);
            PROJECTION.rewind();
            VIEWPORT.get(liveViewport);
            VIEWPORT.rewind();

            final Minecraft mc = Minecraft.func_71410_x();
            final ScaledResolution sr = new ScaledResolution(mc);
            // Window pixels divided by this factor give GUI coordinates; it is kept at least 1.
            final float scaleFactor = Math.max(1.0F, sr.func_78325_e());
            liveScaleFactor = scaleFactor;
            liveDisplayHeight = mc.field_71440_d;

            // The basis holds the bone pivot in eye space, the eye-space axis directions and the
            // lengths of the modelview's columns as per-axis scales.
            final GizmoMath.Basis basis = GizmoMath.extractBasis(liveMV);
            final float camDist = basis.pivotEye.length();
            // Growing the size with camera distance keeps the gizmo roughly constant on screen; a
            // pivot 4 units away gives 0.74.
            screenScale = Math.max(0.01F, camDist * 0.185F);

            // Dividing by the bone's scale cancels it out of the projection: with screenScale 0.74
            // and scaleX 2, compX is 0.37 and the X tip still lands 1.05 * 0.74 eye units from the
            // pivot.
            final float compX = screenScale / basis.scaleX;
            final float compY = screenScale / basis.scaleY;
            final float compZ = screenScale / basis.scaleZ;

            // Each point returns null when it cannot be projected or falls outside the depth
            // range.
            final Vector2f p0 = project(0.0F, 0.0F, 0.0F, scaleFactor, mc.field_71440_d);
            final Vector2f px = project(1.05F * compX, 0.0F, 0.0F, scaleFactor, mc.field_71440_d);
            final Vector2f py = project(0.0F, 1.05F * compY, 0.0F, scaleFactor, mc.field_71440_d);
            final Vector2f pz = project(0.0F, 0.0F, 1.05F * compZ, scaleFactor, mc.field_71440_d);

            // The pivot and tips are required; plane and ring points are optional and keep their
            // previous positions when they fail to project.
            if (p0 != null && px != null && py != null && pz != null) {
                screenPivot.set(p0);
                screenX.set(px);
                screenY.set(py);
                screenZ.set(pz);

                final Vector2f pxy = project(0.23F * compX, 0.23F * compY, 0.0F, scaleFactor, mc.field_71440_d);
                final Vector2f pxz = project(0.23F * compX, 0.0F, 0.23F * compZ, scaleFactor, mc.field_71440_d);
                final Vector2f pyz = project(0.0F, 0.23F * compY, 0.23F * compZ, scaleFactor, mc.field_71440_d);
                if (pxy != null) planeXY.set(pxy);
                if (pxz != null) planeXZ.set(pxz);
                if (pyz != null) planeYZ.set(pyz);

                // X ring lies in the Y-Z plane, Y ring in X-Z and Z ring in X-Y, each at 0.92 of
                // the compensated axis length.
                final float r = 0.92F;
                for (int i = 0; i < RING_SEGS; i++) {
                    final double a = (i * Math.PI * 2.0D) / RING_SEGS;
                    final float cos = (float) Math.cos(a) * r;
                    final float sin = (float) Math.sin(a) * r;
                    final Vector2f rx = project(0.0F, cos * compY, sin * compZ, scaleFactor, mc.field_71440_d);
                    final Vector2f ry = project(cos * compX, 0.0F, sin * compZ, scaleFactor, mc.field_71440_d);
                    final Vector2f rz = project(cos * compX, sin * compY, 0.0F, scaleFactor, mc.field_71440_d);
                    if (rx != null) ringX[i].set(rx);
                    if (ry != null) ringY[i].set(ry);
                    if (rz != null) ringZ[i].set(rz);
                }
                projected = true;
            } else {
                projected = false;
            }

            // Hover is frozen while a handle is being dragged.
            if (!isDragging()) {
                // Reads the mouse the same way click handling does, so hover and click always
                // agree on coordinates.
                final float guiMouseX = resolveGuiMouseX(context);
                final float guiMouseY = resolveGuiMouseY(context);
                updateHover(guiMouseX, guiMouseY);
            }

            // Draws with the compensated lengths and passes the X and Y components of the
            // eye-space axes so the renderer can orient the handles.
            GizmoRenderer.render(mode, hoveredHandle, activeHandle, compX, compY, compZ, currentAngleDelta,
                    basis.axisX.x, basis.axisY.x, basis.axisZ.x,
                    basis.axisX.y, basis.axisY.y, basis.axisZ.y);
            return;
        }
        // Disabled or NONE mode: clicks must not hit handles left over from an earlier frame.
        projected = false;
    }

    /**
     * Prefers the raw LWJGL mouse in window pixels divided by the GUI scale; the context position
     * is only used when no mouse exists.
     */
    private static float resolveGuiMouseX(GuiContext context) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && Mouse.isCreated()) {
            final ScaledResolution sr = new ScaledResolution(mc);
            final float scaleFactor = Math.max(1.0F, sr.func_78325_e());
            return Mouse.getX() / scaleFactor;
        }
        return context != null ? context.mouseX : 0.0F;
    }

    private static float resolveGuiMouseY(GuiContext context) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && Mouse.isCreated()) {
            final ScaledResolution sr = new ScaledResolution(mc);
            final float scaleFactor = Math.max(1.0F, sr.func_78325_e());
            // LWJGL counts Y from the bottom; with height 480, Mouse Y 0 and scale 2 this gives
            // (480 - 1 - 0) / 2 = 239.5 from the top.
            return (mc.field_71440_d - 1 - Mouse.getY()) / scaleFactor;
        }
        return context != null ? context.mouseY : 0.0F;
    }

    /**
     * Projects a bone-local point with the static buffers from the latest capture; null when
     * gluProject fails or the depth falls outside 0..1.
     */
    private Vector2f project(float x, float y, float z, float scaleFactor, int displayHeight) {
        WIN_POS.clear();
        final boolean ok = GLU.gluProject(x, y, z, MODELVIEW, PROJECTION, VIEWPORT, WIN_POS);
        if (!ok) return null;

        final float winX = WIN_POS.get(0);
        final float winY = WIN_POS.get(1);
        final float winZ = WIN_POS.get(2);
        if (winZ < 0.0F || winZ > 1.0F) return null;

        final float guiX = winX / scaleFactor;
        // Window Y grows upward, GUI Y downward, so it is flipped against the display height
        // before scaling.
        final float guiY = (displayHeight - winY) / scaleFactor;
        return new Vector2f(guiX, guiY);
    }

    public void updateHover(int mouseX, int mouseY) {
        updateHover((float) mouseX, (float) mouseY);
    }

    /**
     * Checks handles in a fixed priority order and returns at the first hit, so the centre always
     * wins over tips, tips over planes, and planes over axis lines.
     */
    public void updateHover(float mx, float my) {
        if (!isEnabled() || !projected) {
            hoveredHandle = GizmoMode.Handle.NONE;
            return;
        }

        // 13.5 px radius around the pivot selects the centre in every mode.
        if (dist(mx, my, screenPivot.x, screenPivot.y) <= 13.5F) {
            hoveredHandle = GizmoMode.Handle.CENTER;
            return;
        }

        if (mode == GizmoMode.TRANSLATE) {
            GizmoMode.Handle tip = pickClosestTip(mx, my, 14.0F);
            if (tip != GizmoMode.Handle.NONE) {
                hoveredHandle = tip; // Tips take hover precedence over plane squares
                return;
            }

            // A plane square lying within 6 px of the pivot is seen nearly edge-on and is excluded
            // by giving it infinite distance.
            float dPXY = dist(screenPivot.x, screenPivot.y, planeXY.x, planeXY.y) >= 6.0F ? dist(mx, my, planeXY.x, planeXY.y) : Float.MAX_VALUE;
            float dPXZ = dist(screenPivot.x, screenPivot.y, planeXZ.x, planeXZ.y) >= 6.0F ? dist(mx, my, planeXZ.x, planeXZ.y) : Float.MAX_VALUE;
            float dPYZ = dist(screenPivot.x, screenPivot.y, planeYZ.x, planeYZ.y) >= 6.0F ? dist(mx, my, planeYZ.x, planeYZ.y) : Float.MAX_VALUE;
            
            float minPlane = Math.min(dPXY, Math.min(dPXZ, dPYZ));
            // On equal distances XY wins, then XZ, then YZ.
            if (minPlane <= 10.5F) {
                if (minPlane == dPXY) hoveredHandle = GizmoMode.Handle.PLANE_XY;
                else if (minPlane == dPXZ) hoveredHandle = GizmoMode.Handle.PLANE_XZ;
                else hoveredHandle = GizmoMode.Handle.PLANE_YZ;
                return;
            }

            GizmoMode.Handle axisLine = pickClosestAxisLine(mx, my, 9.5F);
            if (axisLine != GizmoMode.Handle.NONE) {
                hoveredHandle = axisLine;
                return;
            }
        } else if (mode == GizmoMode.SCALE) {
            GizmoMode.Handle tip = pickClosestTip(mx, my, 14.0F);
            if (tip != GizmoMode.Handle.NONE) {
                hoveredHandle = tip;
                return;
            }
            GizmoMode.Handle axisLine = pickClosestAxisLine(mx, my, 9.5F);
            if (axisLine != GizmoMode.Handle.NONE) {
                hoveredHandle = axisLine;
                return;
            }
        } else if (mode == GizmoMode.ROTATE) {
            // Rotate mode only picks rings; the nearest ring within 10.5 px wins, ties going to X,
            // then Y, then Z.
            float dRingX = distToPolyline(mx, my, ringX);
            float dRingY = distToPolyline(mx, my, ringY);
            float dRingZ = distToPolyline(mx, my, ringZ);
            
            float minD = Math.min(dRingX, Math.min(dRingY, dRingZ));
            if (minD <= 10.5F) {
                if (minD == dRingX) hoveredHandle = GizmoMode.Handle.AXIS_X;
                else if (minD == dRingY) hoveredHandle = GizmoMode.Handle.AXIS_Y;
                else hoveredHandle = GizmoMode.Handle.AXIS_Z;
                return;
            }
        }

        hoveredHandle = GizmoMode.Handle.NONE;
    }

    /**
     * Nearest tip within the threshold; on equal distances X is chosen before Y, Y before Z.
     */
    private GizmoMode.Handle pickClosestTip(float mx, float my, float threshold) {
        float dTipX = dist(mx, my, screenX.x, screenX.y);
        float dTipY = dist(mx, my, screenY.x, screenY.y);
        float dTipZ = dist(mx, my, screenZ.x, screenZ.y);
        
        float minTip = Math.min(dTipX, Math.min(dTipY, dTipZ));
        if (minTip > threshold) return GizmoMode.Handle.NONE;
        
        if (minTip == dTipX) return GizmoMode.Handle.AXIS_X;
        if (minTip == dTipY) return GizmoMode.Handle.AXIS_Y;
        return GizmoMode.Handle.AXIS_Z;
    }

    private GizmoMode.Handle pickClosestAxisLine(float mx, float my, float threshold) {
        // Axes shorter than 8 px on screen point almost at the camera and are excluded.
        float dLineX = dist(screenPivot.x, screenPivot.y, screenX.x, screenX.y) >= 8.0F ? distToSegment(mx, my, screenPivot.x, screenPivot.y, screenX.x, screenX.y) : Float.MAX_VALUE;
        float dLineY = dist(screenPivot.x, screenPivot.y, screenY.x, screenY.y) >= 8.0F ? distToSegment(mx, my, screenPivot.x, screenPivot.y, screenY.x, screenY.y) : Float.MAX_VALUE;
        float dLineZ = dist(screenPivot.x, screenPivot.y, screenZ.x, screenZ.y) >= 8.0F ? distToSegment(mx, my, screenPivot.x, screenPivot.y, screenZ.x, screenZ.y) : Float.MAX_VALUE;
        
        float minLine = Math.min(dLineX, Math.min(dLineY, dLineZ));
        if (minLine > threshold) return GizmoMode.Handle.NONE;
        
        if (minLine == dLineX) return GizmoMode.Handle.AXIS_X;
        if (minLine == dLineY) return GizmoMode.Handle.AXIS_Y;
        return GizmoMode.Handle.AXIS_Z;
    }

    /**
     * Resolves the panel first so it wins over the direct transform; with neither target the
     * previous initial values stay unchanged.
     */
    public void captureInitialValues() {
        resolveTransformations();
        if (activeTransformations != null) {
            initialX = (float) activeTransformations.tx.value;
            initialY = (float) activeTransformations.ty.value;
            initialZ = (float) activeTransformations.tz.value;
            initialRotX = (float) activeTransformations.rx.value;
            initialRotY = (float) activeTransformations.ry.value;
            initialRotZ = (float) activeTransformations.rz.value;
            initialScaleX = (float) activeTransformations.sx.value;
            initialScaleY = (float) activeTransformations.sy.value;
            initialScaleZ = (float) activeTransformations.sz.value;
        } else if (transform != null) {
            // Converts the direct transform into editor units: X translation negated and radians
            // turned into degrees, matching createSnapshot.
            initialX = -transform.x;
            initialY = transform.y;
            initialZ = transform.z;
            initialRotX = (float) Math.toDegrees(transform.rotateX);
            initialRotY = (float) Math.toDegrees(transform.rotateY);
            initialRotZ = (float) Math.toDegrees(transform.rotateZ);
            initialScaleX = transform.scaleX;
            initialScaleY = transform.scaleY;
            initialScaleZ = transform.scaleZ;
        }
    }

    public void startModal(int mx, int my, GizmoMode.Handle initialHandle) {
        startModal((float) mx, (float) my, initialHandle);
    }

    /**
     * Starts a keyboard-driven drag from the cursor wherever it is; the handle does not have to be
     * under the mouse.
     */
    public void startModal(float mx, float my, GizmoMode.Handle initialHandle) {
        isModal = true;
        activeHandle = initialHandle;
        captureInitialValues();

        // Save backup to revert on right click or ESC.
        modalBackupX = initialX;
        modalBackupY = initialY;
        modalBackupZ = initialZ;
        modalBackupRotX = initialRotX;
        modalBackupRotY = initialRotY;
        modalBackupRotZ = initialRotZ;
        modalBackupScaleX = initialScaleX;
        modalBackupScaleY = initialScaleY;
        modalBackupScaleZ = initialScaleZ;

        // Captures the drag frame from the same cursor position so the first mouse move starts at
        // a zero delta.
        setupDrag(mx, my, false);
    }

    /**
     * Installs a deterministic projected pose without OpenGL, with the handles
     * and rings laid out around the given pivot.
     */
    void setProjectionForTest(float[] mv, float[] proj, int[] vp, int displayHeight, float scaleFactor, float px, float py, float sx, float sy, float axisLen) {
        // Copies the given matrices into the live fields, then places screen points directly
        // instead of projecting them.
        System.arraycopy(mv, 0, liveMV, 0, 16);
        System.arraycopy(proj, 0, liveProj, 0, 16);
        System.arraycopy(vp, 0, liveViewport, 0, 4);
        liveDisplayHeight = displayHeight;
        liveScaleFactor = scaleFactor;

        final GizmoMath.Basis b = GizmoMath.extractBasis(liveMV);
        screenScale = Math.max(0.01F, b.pivotEye.length() * 0.185F);
        screenPivot.set(px, py);
        screenX.set(px + sx, py);
        screenY.set(px, py + sy);
        // The Z tip sits on the pivot, so its axis has zero length and projectAxisTranslation
        // returns 0 for it.
        screenZ.set(px, py);

        // X ring becomes a vertical stroke, Y ring a horizontal one and Z ring a full circle of
        // radius axisLen around the pivot.
        for (int i = 0; i < RING_SEGS; i++) {
            final double a = (i * Math.PI * 2.0D) / RING_SEGS;
            final float c = (float) Math.cos(a) * axisLen;
            final float s = (float) Math.sin(a) * axisLen;
            ringX[i].set(px, py + s);
            ringY[i].set(px + c, py);
            ringZ[i].set(px + c, py + s);
        }
        projected = true;
    }

    /**
     * Test override first, otherwise the shared orientation setting of the transformations panel.
     */
    private boolean isGlobalOrientation() {
        if (forceGlobalOrientationForTest != null) return forceGlobalOrientationForTest.booleanValue();
        return GuiTransformations.GuiStaticTransformOrientation.getOrientation() == GuiTransformations.TransformOrientation.GLOBAL;
    }

    public void setupDrag(int mx, int my, boolean isDirectClick) {
        setupDrag((float) mx, (float) my, isDirectClick);
    }

    /**
     * Freezes everything a drag needs; it runs on every click, modal start and axis switch, and
     * each run re-reads the current values as the new base.
     */
    public void setupDrag(float mx, float my, boolean isDirectClick) {
        // Start and last positions both equal the cursor, so the first drag step sees a zero
        // delta.
        startMouseX = mx;
        startMouseY = my;
        lastMouseX = mx;
        lastMouseY = my;
        captureInitialValues();

        // Keep the earliest snapshot of this gesture so re-setups (axis switches)
        // still record the whole change as one history entry.
        if (dragStartSnapshot == null) dragStartSnapshot = createSnapshot();

        // The ring angle restarts at zero because the new initial values already include any
        // rotation applied before this setup.
        currentAngleDelta = 0.0F;
        accumRotateDeg = 0.0F;

        if (projected) {
            // Frozen copies keep the drag stable even when the next frame's matrices change
            // because the bone itself moved.
            System.arraycopy(liveProj, 0, dragProj, 0, 16);
            System.arraycopy(liveViewport, 0, dragViewport, 0, 4);
            dragScaleFactor = liveScaleFactor;
            dragDisplayHeight = liveDisplayHeight;
            dragBasis = GizmoMath.extractBasis(liveMV);
            dragPixelsPerBlock = GizmoMath.measurePixelsPerBlock(dragProj, dragViewport, dragScaleFactor, dragDisplayHeight, dragBasis.pivotEye);
            // With screenScale 0.74 and 60 px per block this is 0.74 * 1.05 * 60 = 46.6 px;
            // anything below 24 is raised to 24.
            dragRefAxisPixels = Math.max(24.0F, screenScale * 1.05F * dragPixelsPerBlock);
            dragPivot.set(screenPivot);
            dragScreenX.set(screenX);
            dragScreenY.set(screenY);
            dragScreenZ.set(screenZ);
        } else {
            // No projected frame yet: use a fixed default camera and screen axes
            // around the cursor so the drag still moves the transform.
            final float[] fallbackMV = new float[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,-3,1};
            final float[] fallbackProj = new float[]{1,0,0,0, 0,1,0,0,0,0,-1,-1, 0,0,-0.2F,0};
            System.arraycopy(fallbackProj, 0, dragProj, 0, 16);
            // Fixed viewport and unit scale matching the default camera above.
            dragViewport[0] = 0; dragViewport[1] = 0; dragViewport[2] = 854; dragViewport[3] = 480;
            dragScaleFactor = 1.0F;
            dragDisplayHeight = 480;
            dragBasis = GizmoMath.extractBasis(fallbackMV);
            dragPixelsPerBlock = 80.0F;
            dragRefAxisPixels = 70.0F;
            dragPivot.set(mx, my);
            // Fake screen axes around the cursor: X points right, Y up, Z diagonally down-left.
            dragScreenX.set(mx + 70.0F, my);
            dragScreenY.set(mx, my - 70.0F);
            dragScreenZ.set(mx - 40.0F, my + 40.0F);
        }

        // The test flag forces the Blockbuster pose path and disables Chameleon detection.
        final boolean chameleon = !forceBlockbusterPoseForTest && isChameleon();
        // A panel whose class name contains Pose is treated as a Blockbuster pose unless Chameleon
        // was detected.
        final boolean blockbusterPose = forceBlockbusterPoseForTest || (!chameleon && activeTransformations != null && activeTransformations.getClass().getSimpleName().contains("Pose"));
        final boolean isGlobal = isGlobalOrientation();
        // True in global orientation unless a cube recorded live state; for example a bone record
        // in global mode gives true, a cube record gives false, and local mode always gives false.
        final boolean glReverted = isGlobal && (!hasLiveBoneGlState || !liveBoneSkipGlobalRevert);

        // Blockbuster poses flip the Y and Z rotation/translation signs; Chameleon
        // and Blockbuster pose values are stored in 1/16 block units.
        dragRotIsGlobal = (chameleon || blockbusterPose) && isGlobal;
        dragRotSignX = 1.0F;
        dragRotSignY = blockbusterPose ? -1.0F : 1.0F;
        dragRotSignZ = blockbusterPose ? -1.0F : 1.0F;
        final float transSignX = 1.0F;
        final float transSignY = blockbusterPose ? -1.0F : 1.0F;
        final float transSignZ = blockbusterPose ? -1.0F : 1.0F;
        dragUnitMultiplier = (chameleon || blockbusterPose) ? 16.0F : 1.0F;

        // The drag-begin rotation is tracked as a matrix; every drag step
        // composes onto it and extracts Euler angles from the result.
        final float glRx0 = initialRotX * dragRotSignX;
        final float glRy0 = initialRotY * dragRotSignY;
        final float glRz0 = initialRotZ * dragRotSignZ;
        // Initial rotation in GL sign convention; every rotation step composes onto this matrix.
        dragInitialRotMat.set(GizmoMath.eulerZYXToMatrix(glRx0, glRy0, glRz0));
        dragTrackMat.set(dragInitialRotMat);
        // Seeding the continuity hint with the start angles keeps the first extracted Euler triple
        // close to the stored values.
        lastTrackRx = glRx0;
        lastTrackRy = glRy0;
        lastTrackRz = glRz0;

        // Parent -> eye rotation: the bone basis itself when the GL rotation was
        // reverted, otherwise the bone basis with the initial rotation divided out.
        final Matrix3f invR0 = new Matrix3f(dragInitialRotMat);
        // For a rotation matrix the transpose is its inverse.
        invR0.transpose();

        final Matrix3f basisRot = dragBasis.toRotationMatrix();
        if (glReverted) {
            dragParentToEye.set(basisRot);
        } else {
            // The basis equals parent-to-eye times R0, so multiplying by R0's transpose leaves
            // parent-to-eye.
            dragParentToEye.mul(basisRot, invR0);
        }
        // Removes drift so later transposes stay valid inverses.
        GizmoMath.orthonormalize(dragParentToEye);

        final Matrix3f parentScaled = new Matrix3f();
        if (projected) {
            // Upper 3x3 of the live modelview with the bone's own scale divided
            // out (skipped when the GL rotation was reverted); zero scales fall back to 1.
            final float sxRaw = hasLiveBoneGlState ? liveBoneGlScaleX : initialScaleX;
            final float syRaw = hasLiveBoneGlState ? liveBoneGlScaleY : initialScaleY;
            final float szRaw = hasLiveBoneGlState ? liveBoneGlScaleZ : initialScaleZ;
            // When the GL rotation was reverted no bone scale is divided out, so every divisor is
            // 1.
            final float sxSafe = glReverted ? 1.0F : Math.abs(sxRaw) > 0.0001F ? sxRaw : 1.0F;
            final float sySafe = glReverted ? 1.0F : Math.abs(syRaw) > 0.0001F ? syRaw : 1.0F;
            final float szSafe = glReverted ? 1.0F : Math.abs(szRaw) > 0.0001F ? szRaw : 1.0F;
            // liveMV is column-major, so liveMV[0], [4], [8] form the first row; dividing entries
            // by the scale of their column removes the bone's scale from each column.
            final Matrix3f liveUpper = new Matrix3f(
                    liveMV[0] / sxSafe, liveMV[4] / sySafe, liveMV[8] / szSafe,
                    liveMV[1] / sxSafe, liveMV[5] / sySafe, liveMV[9] / szSafe,
                    liveMV[2] / sxSafe, liveMV[6] / sySafe, liveMV[10] / szSafe);
            if (glReverted) {
                parentScaled.set(liveUpper);
            } else {
                // Divide out the bone's own rotation to get the parent frame.
                Matrix3f invTotal = hasLiveBoneGlState ? new Matrix3f(liveBoneGlRot) : new Matrix3f(dragInitialRotMat);
                if (hasLiveBoneGlState) {
                    invTotal.transpose();
                } else {
                    invTotal = invR0;
                }
                // The parent's scale stays in parentScaled, so solving against its columns yields
                // displacements in parent units.
                parentScaled.mul(liveUpper, invTotal);
            }
        } else {
            // Without a projection the unit-scale parent-to-eye mapping is used as the translation
            // frame.
            parentScaled.set(dragParentToEye);
        }
        // Each column is where one parent unit along X, Y or Z ends up in eye space; Blockbuster
        // poses flip Y and Z here to match their stored signs.
        parentScaled.getColumn(0, dragParentMoveX); dragParentMoveX.scale(transSignX);
        parentScaled.getColumn(1, dragParentMoveY); dragParentMoveY.scale(transSignY);
        parentScaled.getColumn(2, dragParentMoveZ); dragParentMoveZ.scale(transSignZ);

        if (mode == GizmoMode.ROTATE) {
            final Vector3f axisEye = resolveRotationAxisInEye(activeHandle);
            // Cosine between the ring axis and the view direction; below 0.22 in magnitude the
            // ring is seen almost edge-on.
            final float facing = axisEye.dot(dragBasis.viewDir);
            // Edge-on rings can't provide a reliable circular sweep; use the
            // screen-space tangent fallback for them.
            dragCircularRotate = activeHandle != GizmoMode.Handle.CENTER && Math.abs(facing) >= 0.22F;
            // Flips the sweep direction when the axis points away, so clockwise cursor motion
            // turns the ring the same visible way on both sides.
            dragRotateSign = facing >= 0.0F ? 1.0F : -1.0F;
            // Y is negated because GUI Y grows downward; the angle then increases counterclockwise
            // on screen.
            prevCursorAngle = Math.atan2(-(my - dragPivot.y), mx - dragPivot.x);
            final Vector3f tangentEye = new Vector3f();
            // The tangent of the ring as seen on screen is axis × view; its screen direction
            // negates Y for GUI coordinates.
            tangentEye.cross(axisEye, dragBasis.viewDir);
            final float tLen = (float) Math.hypot(tangentEye.x, -tangentEye.y);
            // A tangent shorter than 0.05 means the axis lies along the view direction; horizontal
            // motion with the facing sign is used instead.
            if (tLen > 0.05F) {
                dragFallbackTX = tangentEye.x / tLen;
                dragFallbackTY = -tangentEye.y / tLen;
            } else {
                dragFallbackTX = dragRotateSign;
                dragFallbackTY = 0.0F;
            }
        }
    }

    /** Eye-space rotation axis for a handle; CENTER uses the view direction. */
    private Vector3f resolveRotationAxisInEye(GizmoMode.Handle handle) {
        // Returns a copy so callers can modify the vector without touching dragBasis.
        if (handle == GizmoMode.Handle.AXIS_X) return new Vector3f(dragBasis.axisX);
        if (handle == GizmoMode.Handle.AXIS_Y) return new Vector3f(dragBasis.axisY);
        if (handle == GizmoMode.Handle.AXIS_Z) return new Vector3f(dragBasis.axisZ);
        return new Vector3f(dragBasis.viewDir);
    }

    /**
     * Values were already written during the drag, so confirming only ends it and records one
     * history entry.
     */
    public void confirmModal() {
        if (isModal) {
            isModal = false;
            activeHandle = GizmoMode.Handle.NONE;
            currentAngleDelta = 0.0F;
            pushHistory();
            notifyDirty();
            if (onTransformChanged != null) {
                onTransformChanged.run();
            }
        }
    }

    public void cancelModal() {
        if (isModal) {
            isModal = false;
            activeHandle = GizmoMode.Handle.NONE;
            currentAngleDelta = 0.0F;
            // Restoring the backup must not become an undo history entry.
            dragStartSnapshot = null;
            // Writes the backup through the normal apply path, in translation, rotation, scale
            // order.
            applyTranslation(modalBackupX, modalBackupY, modalBackupZ);
            applyRotation(modalBackupRotX, modalBackupRotY, modalBackupRotZ);
            applyScale(modalBackupScaleX, modalBackupScaleY, modalBackupScaleZ);
            notifyDirty();
            if (onTransformChanged != null) {
                onTransformChanged.run();
            }
        }
    }

    public boolean mouseClicked(GuiContext context) {
        return mouseClicked(resolveGuiMouseX(context), resolveGuiMouseY(context), context.mouseButton);
    }

    public boolean mouseClicked(int mouseX, int mouseY, int mouseButton) {
        return mouseClicked((float) mouseX, (float) mouseY, mouseButton);
    }

    /**
     * While modal every button is consumed: left confirms, right cancels, others are swallowed
     * without effect.
     */
    public boolean mouseClicked(float mouseX, float mouseY, int mouseButton) {
        if (isModal) {
            if (mouseButton == 0) {
                confirmModal();
                return true;
            } else if (mouseButton == 1) {
                cancelModal();
                return true;
            }
            return true;
        }

        if (!isEnabled() || !projected) return false;

        if (mouseButton == 0) {
            // Re-runs picking at the exact click position, since the hover from the last frame may
            // be stale.
            updateHover(mouseX, mouseY);
            if (hoveredHandle != GizmoMode.Handle.NONE) {
                // A direct click always starts a held drag, never a modal one.
                isModal = false;
                activeHandle = hoveredHandle;
                setupDrag(mouseX, mouseY, true);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(GuiContext context) {
        return mouseDragged(resolveGuiMouseX(context), resolveGuiMouseY(context));
    }

    public boolean mouseDragged(int mouseX, int mouseY) {
        return mouseDragged((float) mouseX, (float) mouseY);
    }

    /**
     * Returns false when no drag is active so the caller can handle the move itself.
     */
    public boolean mouseDragged(float mouseX, float mouseY) {
        if (!isEnabled() || !isDragging()) return false;
        
        // Re-resolve the target if it was lost mid-drag.
        if (activeTransformations == null && transform == null) {
            resolveTransformations();
            if (activeTransformations == null && transform == null) return false;
        }

        // Shift enables snapping in every drag mode.
        final boolean shiftDown = Keyboard.isCreated() && (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));

        if (mode == GizmoMode.TRANSLATE) {
            dragTranslate(mouseX, mouseY, shiftDown);
        } else if (mode == GizmoMode.ROTATE) {
            dragRotate(mouseX, mouseY, shiftDown);
        } else if (mode == GizmoMode.SCALE) {
            dragScale(mouseX, mouseY, shiftDown);
        }

        if (onTransformChanged != null) {
            onTransformChanged.run();
        }
        return true;
    }

    /**
     * Works from the total delta since drag start and always rebuilds the position from the
     * initial values.
     */
    private void dragTranslate(float mouseX, float mouseY, boolean shiftDown) {
        final float dx = mouseX - startMouseX;
        final float dy = mouseY - startMouseY;
        final float pxToBlocks = speedMultiplier / dragPixelsPerBlock;

        Vector3f eyeDisp;
        // Single-axis moves project the mouse delta onto the frozen pivot-to-tip
        // screen direction and move along the eye-space axis.
        if (activeHandle == GizmoMode.Handle.AXIS_X) {
            // With the X tip 60 px right of the pivot, dragRefAxisPixels 60 and 60 px per block, a
            // 30 px move right projects to 30 px and gives 0.5 block along the eye-space X axis.
            final float d = projectAxisTranslation(dx, dy, dragScreenX, pxToBlocks);
            eyeDisp = new Vector3f(dragBasis.axisX); eyeDisp.scale(d);
        } else if (activeHandle == GizmoMode.Handle.AXIS_Y) {
            final float d = projectAxisTranslation(dx, dy, dragScreenY, pxToBlocks);
            eyeDisp = new Vector3f(dragBasis.axisY); eyeDisp.scale(d);
        } else if (activeHandle == GizmoMode.Handle.AXIS_Z) {
            final float d = projectAxisTranslation(dx, dy, dragScreenZ, pxToBlocks);
            eyeDisp = new Vector3f(dragBasis.axisZ); eyeDisp.scale(d);
        } else if (activeHandle == GizmoMode.Handle.PLANE_XY || activeHandle == GizmoMode.Handle.PLANE_XZ || activeHandle == GizmoMode.Handle.PLANE_YZ) {
            eyeDisp = computePlaneEyeDelta(mouseX, mouseY, dx, dy, pxToBlocks);
        } else if (activeHandle == GizmoMode.Handle.CENTER) {
            // Free translation follows the mouse on the camera-facing plane
            // through the pivot.
            final Vector3f rayScreen = projected ? GizmoMath.rayPlaneDelta(dragProj, dragViewport, dragScaleFactor, dragDisplayHeight, dragBasis.pivotEye, new Vector3f(0.0F, 0.0F, 1.0F), startMouseX, startMouseY, mouseX, mouseY) : null;
            if (rayScreen != null) {
                rayScreen.scale(speedMultiplier);
                eyeDisp = rayScreen;
            } else {
                eyeDisp = new Vector3f(dx * pxToBlocks, -dy * pxToBlocks, 0.0F);
            }
        } else return;

        // Solves a·X + b·Y + c·Z = eyeDisp for the parent components; with aligned unit axes an
        // eye move of (0.5, 0, 0) gives X 0.5, stored as 8 in 1/16 units.
        final Vector3f parentBlocks = GizmoMath.solveLinear3(dragParentMoveX, dragParentMoveY, dragParentMoveZ, eyeDisp);
        float newX = initialX + parentBlocks.x * dragUnitMultiplier;
        float newY = initialY + parentBlocks.y * dragUnitMultiplier;
        float newZ = initialZ + parentBlocks.z * dragUnitMultiplier;

        if (shiftDown) {
            // Snap to one pixel in 1/16 units, or 1/16 block otherwise.
            final float step = dragUnitMultiplier > 2.0F ? 1.0F : 0.0625F;
            // Free center movement snaps every component. Single-axis
            // and plane movement must not quantize perpendicular noise.
            final boolean allAxes = activeHandle == GizmoMode.Handle.CENTER;
            if (allAxes || Math.abs(parentBlocks.x) > 0.00001F) newX = snap(newX, step);
            if (allAxes || Math.abs(parentBlocks.y) > 0.00001F) newY = snap(newY, step);
            if (allAxes || Math.abs(parentBlocks.z) > 0.00001F) newZ = snap(newZ, step);
        }

        applyTranslation(newX, newY, newZ);
    }

    /**
     * Projects a mouse delta onto the screen direction of an axis and converts
     * the pixel distance into blocks.
     */
    private float projectAxisTranslation(float dx, float dy, Vector2f frozenTip, float pxToBlocks) {
        // Returns 0 for axes shorter than 1.5 px because their direction cannot be trusted.
        final float ax = frozenTip.x - dragPivot.x;
        final float ay = frozenTip.y - dragPivot.y;
        final float len = (float) Math.hypot(ax, ay);
        if (len < 1.5F) return 0.0F;
        final float projPx = (dx * ax + dy * ay) / len;
        // Compensate for foreshortened axes, clamped so steep projections
        // can't cause huge jumps.
        final float sinComp = Math.max(0.45F,
                Math.min(1.0F, len / Math.max(12.0F, dragRefAxisPixels)));
        return projPx / sinComp * pxToBlocks;
    }

    /**
     * Intersects the start and current mouse rays with the handle's plane and
     * returns the eye-space delta within that plane.
     */
    private Vector3f computePlaneEyeDelta(float mouseX, float mouseY, float dx, float dy, float pxToBlocks) {
        // u and v are the two axes spanning the grabbed plane: X-Y, X-Z or Y-Z.
        final Vector3f u = activeHandle == GizmoMode.Handle.PLANE_YZ ? dragBasis.axisY : dragBasis.axisX;
        final Vector3f v = activeHandle == GizmoMode.Handle.PLANE_XY ? dragBasis.axisY : dragBasis.axisZ;
        final Vector3f n = new Vector3f();
        n.cross(u, v);
        // A near-zero normal means the two axes appear parallel and no plane can be built.
        if (n.lengthSquared() > 0.00001F) {
            n.normalize();
            final Vector3f eyeDelta = GizmoMath.rayPlaneDelta(dragProj, dragViewport, dragScaleFactor, dragDisplayHeight, dragBasis.pivotEye, n, startMouseX, startMouseY, mouseX, mouseY);
            if (eyeDelta != null) {
                // Keeping only the u and v components drops any movement out of the plane.
                final float cu = eyeDelta.dot(u);
                final float cv = eyeDelta.dot(v);
                final Vector3f planar = new Vector3f();
                planar.scaleAdd(cu, u, planar);
                planar.scaleAdd(cv, v, planar);
                planar.scale(speedMultiplier);
                return planar;
            }
        }

        // Fall back to the two visible screen axes when the ray intersection fails.
        final float cu = projectAxisTranslation(dx, dy,
                activeHandle == GizmoMode.Handle.PLANE_YZ ? dragScreenY : dragScreenX, pxToBlocks);
        final float cv = projectAxisTranslation(dx, dy,
                activeHandle == GizmoMode.Handle.PLANE_XY ? dragScreenY : dragScreenZ, pxToBlocks);
        final Vector3f fallback = new Vector3f();
        fallback.scaleAdd(cu, u, fallback);
        fallback.scaleAdd(cv, v, fallback);
        return fallback;
    }

    /**
     * The free handle acts as a trackball on the total delta; ring handles accumulate per-step
     * angles.
     */
    private void dragRotate(float mouseX, float mouseY, boolean shiftDown) {
        final float dmx = mouseX - lastMouseX;
        final float dmy = mouseY - lastMouseY;
        
        // Free center drag is a trackball: the total mouse delta since drag start
        // becomes one rotation applied onto the drag-begin orientation.
        if (activeHandle == GizmoMode.Handle.CENTER) {
            currentAngleDelta = 0.0F;
            final float totalDx = mouseX - startMouseX;
            final float totalDy = mouseY - startMouseY;
            final float distPx = (float) Math.hypot(totalDx, totalDy);
            float rx = initialRotX, ry = initialRotY, rz = initialRotZ;
            if (distPx > 0.001F) {
                // Angle in radians is drag distance over the trackball radius; with a 46.6 px
                // reference the radius is max(95, 69.9) = 95, so a 95 px drag turns 1 radian at
                // speed 1.
                final float trackRadius = Math.max(95.0F, dragRefAxisPixels * 1.5F);
                final float thetaRad = (distPx / trackRadius) * speedMultiplier;
                // The rotation axis is perpendicular to the drag direction on screen.
                final Vector3f axisEye = new Vector3f(totalDy, totalDx, 0.0F);
                // Bring the eye-space axis into the parent space of dragInitialRotMat.
                final Matrix3f invParent = new Matrix3f(dragParentToEye);
                invParent.transpose();
                final Vector3f axisParent = new Vector3f(axisEye);
                invParent.transform(axisParent);
                final Matrix3f rotFromStart = GizmoMath.axisAngleToMatrix(axisParent, thetaRad);
                final Matrix3f nextMat = new Matrix3f();
                // Pre-multiplying applies the trackball turn in the parent frame, on top of the
                // start orientation.
                nextMat.mul(rotFromStart, dragInitialRotMat);
                GizmoMath.orthonormalize(nextMat);
                dragTrackMat.set(nextMat);
                // The previous angles are passed as hints so the extracted Euler triple stays
                // continuous instead of jumping between equivalent solutions.
                final float[] euler = GizmoMath.matrixToEulerZYX(nextMat, lastTrackRx, lastTrackRy, lastTrackRz);
                lastTrackRx = cleanZero(euler[0]); lastTrackRy = cleanZero(euler[1]); lastTrackRz = cleanZero(euler[2]);
                rx = cleanZero(lastTrackRx * dragRotSignX);
                ry = cleanZero(lastTrackRy * dragRotSignY);
                rz = cleanZero(lastTrackRz * dragRotSignZ);
            } else {
                // No movement yet: report the drag-begin rotation exactly.
                dragTrackMat.set(dragInitialRotMat);
                lastTrackRx = initialRotX * dragRotSignX;
                lastTrackRy = initialRotY * dragRotSignY;
                lastTrackRz = initialRotZ * dragRotSignZ;
            }
            lastMouseX = mouseX; lastMouseY = mouseY;
            // Each Euler component snaps to 15 degree steps independently.
            if (shiftDown) { rx = snap(rx, 15.0F); ry = snap(ry, 15.0F); rz = snap(rz, 15.0F); }
            applyRotation(rx, ry, rz);
            return;
        }

        // Axis ring drags accumulate a signed angle from each mouse step.
        if (Math.abs(dmx) > 0.0001F || Math.abs(dmy) > 0.0001F) {
            final double curAngle = Math.atan2(-(mouseY - dragPivot.y), mouseX - dragPivot.x);
            final float rPrev = dist(lastMouseX, lastMouseY, dragPivot.x, dragPivot.y);
            final float rCur = dist(mouseX, mouseY, dragPivot.x, dragPivot.y);
            float stepDeg;
            // Both samples must be at least 10 px from the pivot, since angles near the pivot
            // swing wildly for tiny moves.
            if (dragCircularRotate && rPrev >= 10.0F && rCur >= 10.0F) {
                // Angle swept around the pivot since the previous sample.
                stepDeg = (float) Math.toDegrees(GizmoMath.wrapPi(curAngle - prevCursorAngle)) * dragRotateSign * speedMultiplier;
            } else {
                // Too close to the pivot or edge-on ring: use the screen tangent.
                stepDeg = (dmx * dragFallbackTX + dmy * dragFallbackTY) * (57.29578F / Math.max(55.0F, dragRefAxisPixels)) * speedMultiplier;
            }
            // Updated on both paths, so switching between circular and tangent steps never
            // produces a jump.
            prevCursorAngle = curAngle;
            accumRotateDeg += stepDeg;
            lastMouseX = mouseX; lastMouseY = mouseY;
        }

        // Snapping the total gives multiples of 15 degrees from the start rotation while shift is
        // held.
        final float appliedDeg = shiftDown ? snap(accumRotateDeg, 15.0F) : accumRotateDeg;
        final float angleRad = (float) Math.toRadians(appliedDeg);
        currentAngleDelta = angleRad;

        float newRotX = initialRotX, newRotY = initialRotY, newRotZ = initialRotZ;
        // A local X ring or a global Z ring maps directly onto a single ZYX Euler
        // component, so those are added directly without matrix composition.
        if (!dragRotIsGlobal && activeHandle == GizmoMode.Handle.AXIS_X) {
            newRotX = initialRotX + appliedDeg * dragRotSignX;
        } else if (dragRotIsGlobal && activeHandle == GizmoMode.Handle.AXIS_Z) {
            newRotZ = initialRotZ + appliedDeg * dragRotSignZ;
        } else {
            // Unit axis in the bone's local frame for the grabbed ring.
            final Vector3f localAxis = new Vector3f(
                    activeHandle == GizmoMode.Handle.AXIS_X ? 1.0F : 0.0F,
                    activeHandle == GizmoMode.Handle.AXIS_Y ? 1.0F : 0.0F,
                    activeHandle == GizmoMode.Handle.AXIS_Z ? 1.0F : 0.0F);
            final Matrix3f deltaRot = GizmoMath.axisAngleToMatrix(localAxis, angleRad);
            final Matrix3f composed = new Matrix3f();
            if (dragRotIsGlobal) {
                // Global rotation pre-multiplies the initial rotation.
                composed.mul(deltaRot, dragInitialRotMat);
            } else {
                // Local rotation post-multiplies, rotating around the bone's own axis.
                composed.mul(dragInitialRotMat, deltaRot);
            }
            final float[] euler = GizmoMath.matrixToEulerZYX(composed, lastTrackRx, lastTrackRy, lastTrackRz);
            lastTrackRx = cleanZero(euler[0]); lastTrackRy = cleanZero(euler[1]); lastTrackRz = cleanZero(euler[2]);
            // Converts GL-sign angles back into stored signs and clears near-zero noise.
            newRotX = cleanZero(lastTrackRx * dragRotSignX);
            newRotY = cleanZero(lastTrackRy * dragRotSignY);
            newRotZ = cleanZero(lastTrackRz * dragRotSignZ);
        }

        applyRotation(newRotX, newRotY, newRotZ);
    }

    /**
     * Axis handles add to the initial scale, the centre multiplies all three; the reference length
     * is at least 40 px.
     */
    private void dragScale(float mouseX, float mouseY, boolean shiftDown) {
        final float dx = mouseX - startMouseX;
        final float dy = mouseY - startMouseY;
        final float ref = Math.max(40.0F, dragRefAxisPixels);

        float newScaleX = initialScaleX, newScaleY = initialScaleY, newScaleZ = initialScaleZ;

        if (activeHandle == GizmoMode.Handle.AXIS_X) {
            // 0.001 is the floor, so a drag can never reach zero or flip the scale negative.
            newScaleX = Math.max(0.001F, initialScaleX + projectAxisScale(dx, dy, dragScreenX, ref, shiftDown));
        } else if (activeHandle == GizmoMode.Handle.AXIS_Y) {
            newScaleY = Math.max(0.001F, initialScaleY + projectAxisScale(dx, dy, dragScreenY, ref, shiftDown));
        } else if (activeHandle == GizmoMode.Handle.AXIS_Z) {
            newScaleZ = Math.max(0.001F, initialScaleZ + projectAxisScale(dx, dy, dragScreenZ, ref, shiftDown));
        } else if (activeHandle == GizmoMode.Handle.CENTER) {
            // Factor is 2 raised to dragPx / uniformRef · speed: with uniformRef 85, moving 85 px
            // right or up doubles the scale and 85 px left or down halves it.
            final float uniformRef = Math.max(85.0F, ref * 1.35F);
            // Up/right grows, down/left shrinks.
            final float dragPx = dx - dy;
            float factor = (float) Math.pow(2.0D, (dragPx / uniformRef) * speedMultiplier);
            // Shift rounds the factor to tenths, never below 0.1.
            if (shiftDown) factor = Math.max(0.1F, snap(factor, 0.1F));
            newScaleX = Math.max(0.001F, initialScaleX * factor);
            newScaleY = Math.max(0.001F, initialScaleY * factor);
            newScaleZ = Math.max(0.001F, initialScaleZ * factor);
        }

        applyScale(newScaleX, newScaleY, newScaleZ);
    }

    /**
     * When the axis shows at full reference length, dragging one reference length along it adds 1
     * to the scale at speed 1.
     */
    private float projectAxisScale(float dx, float dy, Vector2f frozenTip, float ref, boolean shiftDown) {
        final float ax = frozenTip.x - dragPivot.x;
        final float ay = frozenTip.y - dragPivot.y;
        final float len = (float) Math.hypot(ax, ay);
        if (len < 1.5F) return 0.0F;
        final float projPx = (dx * ax + dy * ay) / len;
        final float sinComp = Math.max(0.45F, Math.min(1.0F, len / ref));
        float delta = projPx / (ref * sinComp) * speedMultiplier;
        if (shiftDown) delta = snap(delta, 0.1F);
        return delta;
    }

    /**
     * Rounds to the nearest multiple of step; snap(22, 15) gives round(1.47) = 1, so 15.
     */
    private static float snap(float value, float step) {
        return Math.round(value / step) * step;
    }

    /** Clears near-zero noise (including negative zero) before values reach the editor. */
    private static float cleanZero(float value) {
        return Math.abs(value) < 0.0001F ? 0.0F : value;
    }

    public void mouseReleased(GuiContext context) {
        mouseReleased();
    }

    /**
     * Modal transforms end only through confirm or cancel, so a release during one is ignored.
     */
    public void mouseReleased() {
        if (isModal) return;
        if (activeHandle != GizmoMode.Handle.NONE) {
            activeHandle = GizmoMode.Handle.NONE;
            currentAngleDelta = 0.0F;
            pushHistory();
            notifyDirty();
            if (onTransformChanged != null) {
                onTransformChanged.run();
            }
        }
    }

    /**
     * Calls a public dirty() method on the open screen when it has one, then marks every morph
     * editor's morphs dirty; the apply methods call it on every drag step.
     */
    private void notifyDirty() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71462_r != null) {
            try {
                final Method dirty = mc.field_71462_r.getClass().getMethod("dirty");
                dirty.invoke(mc.field_71462_r);
            } catch (Throwable ignored) {
                // Keep the interaction safe even if this screen type has no dirty() API.
            }
            if (mc.field_71462_r instanceof GuiBase) {
                final GuiBase base = (GuiBase) mc.field_71462_r;
                if (base.root != null) {
                    final List<GuiAbstractMorph> morphEditors = base.root.getChildren(GuiAbstractMorph.class, new ArrayList<>(), true);
                    for (GuiAbstractMorph gam : morphEditors) {
                        if (gam.morphs != null) {
                            gam.morphs.markDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Panel values are written in editor units; the direct transform gets X negated, matching how
     * initial values are read.
     */
    private void applyTranslation(float x, float y, float z) {
        if (activeTransformations != null) {
            activeTransformations.fillSetT(x, y, z);
        } else if (transform != null) {
            transform.x = -x;
            transform.y = y;
            transform.z = z;
        }
        notifyDirty();
    }

    /**
     * Degrees for the panel, radians for the direct transform.
     */
    private void applyRotation(float rx, float ry, float rz) {
        if (activeTransformations != null) {
            activeTransformations.fillSetR(rx, ry, rz);
        } else if (transform != null) {
            transform.rotateX = (float) Math.toRadians(rx);
            transform.rotateY = (float) Math.toRadians(ry);
            transform.rotateZ = (float) Math.toRadians(rz);
        }
        notifyDirty();
    }

    private void applyScale(float sx, float sy, float sz) {
        if (activeTransformations != null) {
            activeTransformations.fillSetS(sx, sy, sz);
        } else if (transform != null) {
            transform.scaleX = sx;
            transform.scaleY = sy;
            transform.scaleZ = sz;
        }
        notifyDirty();
    }

    /**
     * Only resets and searches when the open screen is a GuiBase; otherwise the previous panel
     * stays. A visible, enabled panel whose class name contains Pose wins, then the first visible,
     * enabled one.
     */
    public void resolveTransformations() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71462_r instanceof GuiBase) {
            activeTransformations = null;
            final GuiBase base = (GuiBase) mc.field_71462_r;
            if (base.root != null) {
                final List<GuiTransformations> list = base.root.getChildren(GuiTransformations.class, new ArrayList<>(), true);
                for (GuiTransformations gt : list) {
                    if (gt.isVisible() && gt.isEnabled()) {
                        if (gt.getClass().getSimpleName().contains("Pose")) {
                            activeTransformations = gt;
                            return;
                        }
                    }
                }
                for (GuiTransformations gt : list) {
                    if (gt.isVisible() && gt.isEnabled()) {
                        activeTransformations = gt;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Re-resolves the panel first so the snapshot matches where writes will go; returns null when
     * there is no target at all.
     */
    public TransformSnapshot createSnapshot() {
        resolveTransformations();
        if (activeTransformations != null) {
            return new TransformSnapshot(
                (float) activeTransformations.tx.value, (float) activeTransformations.ty.value, (float) activeTransformations.tz.value,
                (float) activeTransformations.rx.value, (float) activeTransformations.ry.value, (float) activeTransformations.rz.value,
                (float) activeTransformations.sx.value, (float) activeTransformations.sy.value, (float) activeTransformations.sz.value,
                activeTransformations, null
            );
        } else if (transform != null) {
            return new TransformSnapshot(
                -transform.x, transform.y, transform.z,
                (float) Math.toDegrees(transform.rotateX), (float) Math.toDegrees(transform.rotateY), (float) Math.toDegrees(transform.rotateZ),
                transform.scaleX, transform.scaleY, transform.scaleZ,
                null, transform
            );
        }
        return null;
    }

    /**
     * Records the gesture only if the values changed, for example a click without motion adds
     * nothing; the pending snapshot is cleared either way.
     */
    public void pushHistory() {
        if (dragStartSnapshot == null) return;
        final TransformSnapshot current = createSnapshot();
        if (current != null && current.differsFrom(dragStartSnapshot)) {
            undoStack.add(new HistoryRecord(dragStartSnapshot, current));
            // Drops the oldest record once more than 50 are stored.
            if (undoStack.size() > 50) {
                undoStack.remove(0);
            }
            // A new edit invalidates anything that could be redone.
            redoStack.clear();
        }
        dragStartSnapshot = null;
    }

    /**
     * Moves the newest record to the redo list and restores its before values to the record's own
     * target.
     */
    public boolean undo() {
        if (!undoStack.isEmpty()) {
            final HistoryRecord record = undoStack.remove(undoStack.size() - 1);
            redoStack.add(record);
            record.before.apply();
            notifyDirty();
            if (onTransformChanged != null) {
                onTransformChanged.run();
            }
            customNotification = "Undo";
            notificationTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Mirror of undo: moves the record back and reapplies its after values.
     */
    public boolean redo() {
        if (!redoStack.isEmpty()) {
            final HistoryRecord record = redoStack.remove(redoStack.size() - 1);
            undoStack.add(record);
            record.after.apply();
            notifyDirty();
            if (onTransformChanged != null) {
                onTransformChanged.run();
            }
            customNotification = "Redo";
            notificationTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * G, R and S are handled whether or not a modal transform runs; X, Y, Z and ESC only while
     * modal.
     */
    public boolean handleKey(int keyCode) {
        if (!isEnabled()) return false;

        float mx = 0.0F;
        float my = 0.0F;
        try {
            // Any failure while reading the mouse is swallowed so the key still works.
            mx = resolveGuiMouseX(null);
            my = resolveGuiMouseY(null);
        } catch (Throwable ignored) {
            // Without a usable mouse, the modal drag starts from 0,0.
        }

        if (keyCode == Keyboard.KEY_G) {
            return handleModeKey(GizmoMode.TRANSLATE, mx, my);
        } else if (keyCode == Keyboard.KEY_R) {
            return handleModeKey(GizmoMode.ROTATE, mx, my);
        } else if (keyCode == Keyboard.KEY_S) {
            return handleModeKey(GizmoMode.SCALE, mx, my);
        }
        // Axis keys restart the drag from the current values and the cursor, while
        // dragStartSnapshot keeps the gesture's origin.
        if (isModal) {
            if (keyCode == Keyboard.KEY_X) {
                activeHandle = GizmoMode.Handle.AXIS_X;
                setupDrag(mx, my, false);
                return true;
            } else if (keyCode == Keyboard.KEY_Y) {
                activeHandle = GizmoMode.Handle.AXIS_Y;
                setupDrag(mx, my, false);
                return true;
            } else if (keyCode == Keyboard.KEY_Z) {
                activeHandle = GizmoMode.Handle.AXIS_Z;
                setupDrag(mx, my, false);
                return true;
            } else if (keyCode == Keyboard.KEY_ESCAPE) {
                cancelModal();
                return true;
            }
        }
        return false;
    }

    /**
     * Pressing another mode's key switches mode and cancels a running modal; pressing the current
     * mode's key starts a modal on the centre, then cycles handles. In translate mode, R switches
     * to rotate, R again starts modal, R once more selects X.
     */
    private boolean handleModeKey(GizmoMode target, float mx, float my) {
        if (mode != target) {
            if (isModal) {
                cancelModal();
            }
            mode = target;
            return true;
        }
        if (!isModal) {
            startModal(mx, my, GizmoMode.Handle.CENTER);
        } else {
            // Cycle Center -> X -> Y -> Z -> Center, restarting the drag at the cursor.
            if (activeHandle == GizmoMode.Handle.CENTER) {
                activeHandle = GizmoMode.Handle.AXIS_X;
            } else if (activeHandle == GizmoMode.Handle.AXIS_X) {
                activeHandle = GizmoMode.Handle.AXIS_Y;
            } else if (activeHandle == GizmoMode.Handle.AXIS_Y) {
                activeHandle = GizmoMode.Handle.AXIS_Z;
            } else {
                activeHandle = GizmoMode.Handle.CENTER;
            }
            // The new drag takes the values already applied as its base, so the change made on the
            // previous handle is kept.
            setupDrag(mx, my, false);
        }
        return true;
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance to the nearest point of a segment; degenerate segments use the start point. From
     * (5, 5) to the segment (0, 0)–(10, 0), t is 0.5 and the result 5.
     */
    private static float distToSegment(float px, float py, float x1, float y1, float x2, float y2) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float lenSq = dx * dx + dy * dy;
        if (lenSq < 0.0001F) return dist(px, py, x1, y1);

        // Clamping t to 0..1 keeps the nearest point on the segment, not its infinite line.
        float t = ((px - x1) * dx + (py - y1) * dy) / lenSq;
        t = Math.max(0.0F, Math.min(1.0F, t));

        final float projX = x1 + t * dx;
        final float projY = y1 + t * dy;
        return dist(px, py, projX, projY);
    }

    /**
     * Closed polyline: the last point connects back to the first.
     */
    private static float distToPolyline(float mx, float my, Vector2f[] pts) {
        float minD = Float.MAX_VALUE;
        for (int i = 0; i < pts.length; i++) {
            Vector2f p1 = pts[i];
            Vector2f p2 = pts[(i + 1) % pts.length];
            float d = distToSegment(mx, my, p1.x, p1.y, p2.x, p2.y);
            if (d < minD) minD = d;
        }
        return minD;
    }

    /**
     * Axis and plane handles return their letters; the centre or no handle reads All in scale mode
     * and Free otherwise.
     */
    public String getAxisName(GizmoMode.Handle h) {
        if (h == GizmoMode.Handle.AXIS_X) return "X";
        if (h == GizmoMode.Handle.AXIS_Y) return "Y";
        if (h == GizmoMode.Handle.AXIS_Z) return "Z";
        if (h == GizmoMode.Handle.PLANE_XY) return "XY";
        if (h == GizmoMode.Handle.PLANE_XZ) return "XZ";
        if (h == GizmoMode.Handle.PLANE_YZ) return "YZ";
        if (mode == GizmoMode.SCALE) return "All";
        return "Free";
    }

    /**
     * Draws the modal hint box while modal and the toast for 1800 ms after a speed or undo/redo
     * change; nothing is drawn otherwise.
     */
    public void renderNotification(ScaledResolution sr) {
        final long elapsed = System.currentTimeMillis() - notificationTime;
        final boolean showSpeed = elapsed < NOTIFICATION_DURATION;
        if (!isModal && !showSpeed) return;

        final Minecraft mc = Minecraft.func_71410_x();
        final FontRenderer font = mc.field_71466_p;
        final int screenW = sr.func_78326_a();

        GlStateManager.func_179094_E();
        GlStateManager.func_179147_l();
        // SRC_ALPHA / ONE_MINUS_SRC_ALPHA blending lets the alpha byte of each colour below fade
        // the boxes.
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        if (isModal) {
            // Modal instruction box
            final String sub = "Left Click: Confirm | Right Click/ESC: Cancel";
            final int subW = font.func_78256_a(sub);
            // At least 224 px wide, widened to fit the hint with 10 px padding per side, centred
            // horizontally.
            final int boxW = Math.max(224, subW + 20);
            final int boxH = 32;
            final int boxX = (screenW - boxW) / 2;
            final int boxY = 10;

            final int bgColor = 0xEE121622;
            // Border colour depends on the current mode.
            final int borderColor = mode == GizmoMode.TRANSLATE ? 0xFF3882F6 : mode == GizmoMode.ROTATE ? 0xFF10B981 : 0xFFF59E0B;

            Gui.func_73734_a(boxX, boxY, boxX + boxW, boxY + boxH, bgColor);
            // Four 1 px rectangles along the edges form the border.
            Gui.func_73734_a(boxX, boxY, boxX + boxW, boxY + 1, borderColor);
            Gui.func_73734_a(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, borderColor);
            Gui.func_73734_a(boxX, boxY, boxX + 1, boxY + boxH, borderColor);
            Gui.func_73734_a(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, borderColor);

            final String modeName = mode == GizmoMode.TRANSLATE ? "Translate (G)" : mode == GizmoMode.ROTATE ? "Rotate (R)" : "Scale (S)";
            final String title = modeName + " [" + getAxisName(activeHandle) + "]";
            final int titleW = font.func_78256_a(title);
            font.func_175063_a(title, boxX + (boxW - titleW) / 2, boxY + 4, 0xFFFFFF);
            font.func_175063_a(sub, boxX + (boxW - subW) / 2, boxY + 18, 0x94A3B8);

            // Active speed label under modal box
            if (showSpeed) {
                final int sW = 110;
                final int sH = 14;
                final int sX = (screenW - sW) / 2;
                final int sY = boxY + boxH + 4;
                Gui.func_73734_a(sX, sY, sX + sW, sY + sH, 0xDD0F172A);
                final String sText = String.format(Locale.US, "Speed: %.1fx", speedMultiplier);
                font.func_175063_a(sText, sX + (sW - font.func_78256_a(sText)) / 2, sY + 3, 0x38BDF8);
            }
        } else if (showSpeed) {
            // Animated notification at the top centre of the screen
            float progress = elapsed / (float) NOTIFICATION_DURATION;
            float alpha = 1.0F;
            if (progress < 0.15F) alpha = progress / 0.15F;
            else if (progress > 0.70F) alpha = (1.0F - progress) / 0.30F;
            alpha = Math.max(0.0F, Math.min(1.0F, alpha));

            // Smooth slide-in from top
            final float enterRatio = Math.min(1.0F, progress / 0.15F);
            // Slides from y −24 to 12 with a sine ease during the fade-in, then stays at 12.
            final float animY = -24.0F + 36.0F * (float) Math.sin((enterRatio * Math.PI) / 2.0D);

            final boolean isCustom = customNotification != null;
            final String text = isCustom ? customNotification : String.format(Locale.US, "Gizmo Speed: %.1fx", speedMultiplier);
            final int textW = font.func_78256_a(text);
            final int boxW = Math.max(120, textW + 28);
            final int boxH = 26;
            final int boxX = (screenW - boxW) / 2;
            final int boxY = (int) animY;

            final int bgAlpha = (int) (alpha * 235);
            final int borderAlpha = (int) (alpha * 255);
            // Alpha goes into the top byte of the ARGB colour.
            final int bgColor = (bgAlpha << 24) | 0x131722;
            final int borderColor = (borderAlpha << 24) | (isCustom ? 0x10B981 : 0x3882F6);

            Gui.func_73734_a(boxX, boxY, boxX + boxW, boxY + boxH, bgColor);
            Gui.func_73734_a(boxX, boxY, boxX + boxW, boxY + 1, borderColor);
            Gui.func_73734_a(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, borderColor);
            Gui.func_73734_a(boxX, boxY, boxX + 1, boxY + boxH, borderColor);
            Gui.func_73734_a(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, borderColor);

            // Draw a filled bar showing magnitude (maps from 0.1 to 20.0)
            if (!isCustom) {
                final int barX = boxX + 8;
                final int barY = boxY + boxH - 5;
                final int barW = boxW - 16;
                final int barH = 2;
                
                final int barBgColor = ((int) (alpha * 80) << 24) | 0x334155;
                Gui.func_73734_a(barX, barY, barX + barW, barY + barH, barBgColor);

                // Maps speed 0.1 to 0 and 20 to 1; speed 1.0 gives 0.045, and 0.02 is the floor so
                // a sliver always shows.
                float fillRatio = (speedMultiplier - 0.1F) / 19.9F;
                fillRatio = Math.max(0.02F, Math.min(1.0F, fillRatio));
                final int barFillColor = ((int) (alpha * 240) << 24) | 0x38BDF8;
                Gui.func_73734_a(barX, barY, barX + (int) (barW * fillRatio), barY + barH, barFillColor);
            }

            final int textX = boxX + (boxW - textW) / 2;
            // Custom messages have no bar, so their text moves down to sit centred in the box.
            final int textY = boxY + (isCustom ? 9 : 5);
            // The font renderer draws an alpha below 4 as opaque, so the text stays at 4 or above.
            final int textColor = (Math.max(4, (int) (alpha * 255)) << 24) | 0xF1F5F9;
            font.func_175063_a(text, textX, textY, textColor);
        }

        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }
}
