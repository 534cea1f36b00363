/*
 * Draws the editor's translate, rotate and scale gizmos around the current GL origin, using small
 * immediate-mode batches of lines, quads and triangle fans. Both shorter render overloads forward
 * to the thirteen-argument render. That method returns early for a null or NONE mode, sets
 * blending and line smoothing, applies the scale, and works out highlight flags and colors from
 * the active and hovered handles. It then hands off to one mode routine, which builds the gizmo
 * from shared primitives. Each primitive opens and flushes its own batch, so a line width set just
 * before a call applies to that call's lines.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;

import org.lwjgl.opengl.GL11;

/**
 * OpenGL renderer for 3D transform gizmos.
 *
 * All rendering is done in local model space, scaled with glScale.
 */
public class GizmoRenderer
{
    /**
     * RGBA axis colors in the 0 to 1 range. Each translate plane is tinted with the color of the
     * axis it is perpendicular to, so the YZ plane uses COLOR_X.
     */
    public static final float[] COLOR_X = {0.96f, 0.26f, 0.21f, 1.0f};
    public static final float[] COLOR_Y = {0.26f, 0.82f, 0.38f, 1.0f};
    public static final float[] COLOR_Z = {0.18f, 0.58f, 0.98f, 1.0f};

    /**
     * Hover color is used for hovered axes, the hovered center and highlighted planes. Active
     * color goes only to the axis or center being dragged; planes never receive it.
     */
    public static final float[] COLOR_HOVER = {1.0f, 0.88f, 0.15f, 1.0f};
    public static final float[] COLOR_ACTIVE = {1.0f, 1.0f, 0.40f, 1.0f};
    public static final float[] COLOR_CENTER = {0.98f, 0.99f, 1.0f, 0.95f};
    /**
     * Translucent track color for the rotate gizmo's outer ring; the brighter active variant
     * replaces it whenever the center handle is highlighted, on that ring and on the center ring.
     */
    public static final float[] COLOR_TRACK = {0.60f, 0.65f, 0.72f, 0.28f};
    public static final float[] COLOR_TRACK_ACTIVE = {0.96f, 0.96f, 1.0f, 0.72f};

    /**
     * Render the gizmo at the current GL transform origin.
     */
    public static void render(GizmoMode mode, GizmoMode.Handle hovered,
        GizmoMode.Handle active, float size, float dragAngleDelta)
    {
        // Uniform scale; passes camera right (1,0,0) and up (0,1,0), so every camera-facing ring
        // lies in the local XY plane.
        render(mode, hovered, active, size, size, size, dragAngleDelta, 1f, 0f, 0f, 0f, 1f, 0f);
    }

    /**
     * Render the gizmo with an anisotropic GL scale.
     */
    public static void render(GizmoMode mode, GizmoMode.Handle hovered,
        GizmoMode.Handle active, float sx, float sy, float sz, float dragAngleDelta)
    {
        // Same default camera basis as the uniform overload, but with a separate scale per axis.
        render(mode, hovered, active, sx, sy, sz, dragAngleDelta, 1f, 0f, 0f, 0f, 1f, 0f);
    }

    /**
     * Full render entry point that also accepts the camera basis vectors in local
     * space.  The camera right and up vectors are used to orient the center-handle's
     * screen-space ring so that it always appears perpendicular to the view direction.
     *
     * @param camRx  camera right vector X in local space
     * @param camRy  camera right vector Y in local space
     * @param camRz  camera right vector Z in local space
     * @param camUx  camera up vector X in local space
     * @param camUy  camera up vector Y in local space
     * @param camUz  camera up vector Z in local space
     */
    public static void render(GizmoMode mode, GizmoMode.Handle hovered,
        GizmoMode.Handle active, float sx, float sy, float sz, float dragAngleDelta,
        float camRx, float camRy, float camRz, float camUx, float camUy, float camUz)
    {
        // Returning here comes before any GL state is touched, so there is nothing to restore on
        // this path.
        if (mode == null || mode == GizmoMode.NONE)
        {
            return;
        }

        // Any state changed in this setup block should get a matching reset in the block after the
        // mode dispatch, or rendering after the gizmo inherits it.
        GlStateManager.func_179094_E();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);

        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        // Standard alpha blending, needed so the translucent planes (alpha 0.28), tracks and
        // sectors (alpha 0.35) show what lies behind them.
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA,
            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179090_x();
        GlStateManager.func_179129_p();
        GlStateManager.func_179097_i();
        // Line smoothing is switched off again after the dispatch; the hint asks for the
        // highest-quality smoothing.
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glHint(GL11.GL_LINE_SMOOTH_HINT, GL11.GL_NICEST);

        /* Apply the gizmo scale in GL. */
        GlStateManager.func_179152_a(sx, sy, sz);

        // A handle is highlighted when it is being dragged, or when nothing is dragged and it is
        // hovered. While AXIS_X is active, hovering AXIS_Y leaves hy false, so only the dragged
        // handle lights up.
        boolean hx = active == GizmoMode.Handle.AXIS_X
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.AXIS_X);
        boolean hy = active == GizmoMode.Handle.AXIS_Y
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.AXIS_Y);
        boolean hz = active == GizmoMode.Handle.AXIS_Z
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.AXIS_Z);
        boolean hc = active == GizmoMode.Handle.CENTER
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.CENTER);
        // Plane flags follow the same rule but are read only by the translate gizmo.
        boolean hxy = active == GizmoMode.Handle.PLANE_XY
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.PLANE_XY);
        boolean hxz = active == GizmoMode.Handle.PLANE_XZ
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.PLANE_XZ);
        boolean hyz = active == GizmoMode.Handle.PLANE_YZ
            || (active == GizmoMode.Handle.NONE && hovered == GizmoMode.Handle.PLANE_YZ);

        // Precedence is active, then hover, then base color. Because hx is already true for an
        // active X, the hover branch matters only when nothing is active. For example, active NONE
        // and hovered AXIS_Y give cy = COLOR_HOVER, while cx stays COLOR_X.
        float[] cx = active == GizmoMode.Handle.AXIS_X ? COLOR_ACTIVE : (hx ? COLOR_HOVER : COLOR_X);
        float[] cy = active == GizmoMode.Handle.AXIS_Y ? COLOR_ACTIVE : (hy ? COLOR_HOVER : COLOR_Y);
        float[] cz = active == GizmoMode.Handle.AXIS_Z ? COLOR_ACTIVE : (hz ? COLOR_HOVER : COLOR_Z);
        float[] cc = active == GizmoMode.Handle.CENTER ? COLOR_ACTIVE : (hc ? COLOR_HOVER : COLOR_CENTER);

        // Base line width in pixels. Highlighted axes add 1.2 in the translate and scale gizmos
        // and 1.4 in the rotate gizmo.
        float lw = 4.4f;

        // Any mode other than these three, apart from NONE, draws nothing but still goes through
        // the state setup and reset.
        if (mode == GizmoMode.TRANSLATE)
        {
            renderTranslateGizmo(cx, cy, cz, cc, hxy, hxz, hyz, lw, hx, hy, hz, hc,
                camRx, camRy, camRz, camUx, camUy, camUz);
        }
        else if (mode == GizmoMode.ROTATE)
        {
            // Only the rotate gizmo uses the drag angle; the other modes ignore it.
            renderRotateGizmo(cx, cy, cz, cc, active, dragAngleDelta, lw, hx, hy, hz, hc,
                camRx, camRy, camRz, camUx, camUy, camUz);
        }
        else if (mode == GizmoMode.SCALE)
        {
            renderScaleGizmo(cx, cy, cz, cc, lw, hx, hy, hz, hc,
                camRx, camRy, camRz, camUx, camUy, camUz);
        }

        /* Restore GL state. */
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
        // The primitives leave the last width they set (1.5 after a shaded box, 2.2 after a plane
        // border), so it is put back to 1.
        GL11.glLineWidth(1f);
        GlStateManager.func_179126_j();
        GlStateManager.func_179089_o();
        GlStateManager.func_179098_w();
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }

    private static void renderTranslateGizmo(float[] cx, float[] cy, float[] cz, float[] cc,
        boolean hxy, boolean hxz, boolean hyz, float lw, boolean hx, boolean hy, boolean hz, boolean hCenter,
        float camRx, float camRy, float camRz, float camUx, float camUy, float camUz)
    {
        // Sizes are in local units before the GL scale. The arrow ends at 1.05 with a 0.28 cone,
        // so the shaft stops at 0.77. Each plane square spans 0.14 to 0.32 on its two axes.
        float length = 1.05f;
        float coneH = 0.28f;
        float coneR = 0.095f;
        float startPlane = 0.14f;
        float planeSize = 0.18f;

        // Planes are drawn first so that shafts, cones and the center box overlay them. A
        // highlighted plane rises from alpha 0.28 to 0.6 and turns to the hover color.
        drawPlaneWithBorder(startPlane, startPlane, 0, planeSize, planeSize, 0, hxy ? COLOR_HOVER : COLOR_Z, hxy ? 0.6f : 0.28f);
        drawPlaneWithBorder(startPlane, 0, startPlane, planeSize, 0, planeSize, hxz ? COLOR_HOVER : COLOR_Y, hxz ? 0.6f : 0.28f);
        drawPlaneWithBorder(0, startPlane, startPlane, 0, planeSize, planeSize, hyz ? COLOR_HOVER : COLOR_X, hyz ? 0.6f : 0.28f);

        // Each shaft needs its own width set just before it, because a later batch would otherwise
        // reuse the previous axis's width.
        GL11.glLineWidth(hx ? lw + 1.2f : lw);
        drawLine(0, 0, 0, length - coneH, 0, 0, cx);
        GL11.glLineWidth(hy ? lw + 1.2f : lw);
        drawLine(0, 0, 0, 0, length - coneH, 0, cy);
        GL11.glLineWidth(hz ? lw + 1.2f : lw);
        drawLine(0, 0, 0, 0, 0, length - coneH, cz);

        // Cones are filled triangles, so line width does not affect them. Instead, a highlighted
        // cone widens by 18%, from radius 0.095 to about 0.112.
        drawConeX(length - coneH, coneH, hx ? coneR * 1.18f : coneR, cx);
        drawConeY(length - coneH, coneH, hy ? coneR * 1.18f : coneR, cy);
        drawConeZ(length - coneH, coneH, hz ? coneR * 1.18f : coneR, cz);

        // The center handle grows from half-size 0.088 to 0.102 when highlighted.
        drawCenterHandle(hCenter ? 0.102f : 0.088f, cc, hCenter, camRx, camRy, camRz, camUx, camUy, camUz);
    }

    private static void renderRotateGizmo(float[] cx, float[] cy, float[] cz, float[] cc,
        GizmoMode.Handle active, float angleDelta, float lw, boolean hx, boolean hy, boolean hz, boolean hCenter,
        float camRx, float camRy, float camRz, float camUx, float camUy, float camUz)
    {
        // Axis rings have radius 0.92 and 64 segments, sitting inside the 1.05 camera-facing track
        // so the track reads as an outer rim.
        float radius = 0.92f;
        int segments = 64;

        // The outer track is built from the camera basis so it stays a screen-aligned circle, and
        // it brightens and thickens when the center handle is highlighted.
        GL11.glLineWidth(hCenter ? 2.6f : 1.6f);
        drawCameraFacingRing(1.05f, segments, hCenter ? COLOR_TRACK_ACTIVE : COLOR_TRACK,
            camRx, camRy, camRz, camUx, camUy, camUz);

        GL11.glLineWidth(hx ? lw + 1.4f : lw);
        drawRingX(radius, segments, cx);
        GL11.glLineWidth(hy ? lw + 1.4f : lw);
        drawRingY(radius, segments, cy);
        GL11.glLineWidth(hz ? lw + 1.4f : lw);
        drawRingZ(radius, segments, cz);

        // A sector is shown only for the dragged axis and only when the drag angle exceeds 0.001.
        // A delta of 0.0005, for example, draws no fan at all.
        if (active == GizmoMode.Handle.AXIS_X && Math.abs(angleDelta) > 0.001f)
        {
            drawSectorX(radius, angleDelta, cx);
        }
        else if (active == GizmoMode.Handle.AXIS_Y && Math.abs(angleDelta) > 0.001f)
        {
            drawSectorY(radius, angleDelta, cy);
        }
        else if (active == GizmoMode.Handle.AXIS_Z && Math.abs(angleDelta) > 0.001f)
        {
            drawSectorZ(radius, angleDelta, cz);
        }

        // Drawn last so the center box and its ring sit on top of the rings and sector.
        drawCenterHandle(hCenter ? 0.105f : 0.092f, cc, hCenter, camRx, camRy, camRz, camUx, camUy, camUz);
    }

    private static void renderScaleGizmo(float[] cx, float[] cy, float[] cz, float[] cc,
        float lw, boolean hx, boolean hy, boolean hz, boolean hCenter,
        float camRx, float camRy, float camRz, float camUx, float camUy, float camUz)
    {
        // The shaft stops at 1.05 - 0.105 = 0.945, and each end box spans 0.945 to 1.05 along its
        // axis and ±0.0525 across it.
        float length = 1.05f;
        float boxSize = 0.105f;

        GL11.glLineWidth(hx ? lw + 1.2f : lw);
        drawLine(0, 0, 0, length - boxSize, 0, 0, cx);
        GL11.glLineWidth(hy ? lw + 1.2f : lw);
        drawLine(0, 0, 0, 0, length - boxSize, 0, cy);
        GL11.glLineWidth(hz ? lw + 1.2f : lw);
        drawLine(0, 0, 0, 0, 0, length - boxSize, cz);

        // The end boxes keep their size when highlighted; only their color and the shaft width
        // change.
        drawShadedBox(length - boxSize, -boxSize * 0.5f, -boxSize * 0.5f, length, boxSize * 0.5f, boxSize * 0.5f, cx);
        drawShadedBox(-boxSize * 0.5f, length - boxSize, -boxSize * 0.5f, boxSize * 0.5f, length, boxSize * 0.5f, cy);
        drawShadedBox(-boxSize * 0.5f, -boxSize * 0.5f, length - boxSize, boxSize * 0.5f, boxSize * 0.5f, length, cz);

        drawCenterHandle(hCenter ? 0.104f : 0.090f, cc, hCenter, camRx, camRy, camRz, camUx, camUy, camUz);
    }

    /**
     * Draws the center handle: a camera-facing ring around a shaded box.
     */
    private static void drawCenterHandle(float halfSize, float[] cc, boolean highlighted,
        float camRx, float camRy, float camRz, float camUx, float camUy, float camUz)
    {
        // The default ring color is a new array on each call, while the highlighted ring shares
        // COLOR_TRACK_ACTIVE.
        GL11.glLineWidth(highlighted ? 2.4f : 1.5f);
        float[] ringCol = highlighted ? COLOR_TRACK_ACTIVE : new float[]{0.95f, 0.97f, 1.0f, 0.45f};
        // Ring radius is 1.72 times the half-size, so 0.088 gives about 0.151. The ring is drawn
        // before the box so the box covers its inner part.
        drawCameraFacingRing(halfSize * 1.72f, 28, ringCol, camRx, camRy, camRz, camUx, camUy, camUz);
        drawShadedBox(-halfSize, -halfSize, -halfSize, halfSize, halfSize, halfSize, cc);
    }

    /**
     * One two-vertex line batch per call; the line uses col's alpha and whatever line width the
     * caller set.
     */
    private static void drawLine(float x1, float y1, float z1, float x2, float y2, float z2, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(x1, y1, z1).func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        b.func_181662_b(x2, y2, z2).func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        t.func_78381_a();
    }

    /**
     * The zero extent chooses the plane: sz == 0 draws in XY, then sy == 0 draws in XZ, and
     * otherwise the quad spans Y and Z. Callers pass a literal 0, so the exact float comparisons
     * match.
     */
    private static void drawPlaneWithBorder(float x, float y, float z,
        float sx, float sy, float sz, float[] col, float alpha)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);

        if (sz == 0)
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x + sx, y, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x + sx, y + sy, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x, y + sy, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
        }
        else if (sy == 0)
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x + sx, y, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x + sx, y, z + sz).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x, y, z + sz).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
        }
        else
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x, y + sy, z).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x, y + sy, z + sz).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
            b.func_181662_b(x, y, z + sz).func_181666_a(col[0], col[1], col[2], alpha).func_181675_d();
        }
        t.func_78381_a();

        // The border width stays set after the call; renderTranslateGizmo sets its own width
        // before drawing the shafts.
        GL11.glLineWidth(2.2f);
        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        // The border is more opaque than the fill. A fill of 0.28 gives 0.28 * 2 + 0.2 = 0.76, and
        // 0.6 would give 1.4, which is clamped to 1.0.
        float borderAlpha = Math.min(1.0f, alpha * 2.0f + 0.2f);

        if (sz == 0)
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x + sx, y, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x + sx, y + sy, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x, y + sy, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
        }
        else if (sy == 0)
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x + sx, y, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x + sx, y, z + sz).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x, y, z + sz).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
        }
        else
        {
            b.func_181662_b(x, y, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x, y + sy, z).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x, y + sy, z + sz).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
            b.func_181662_b(x, y, z + sz).func_181666_a(col[0], col[1], col[2], borderAlpha).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * The side fan runs from the tip at baseX + height to a 20-segment base circle; i runs to segs
     * inclusive so the last vertex repeats the first and closes the fan. For translate, the tip is
     * at 0.77 + 0.28 = 1.05. The tip keeps full color while the rim is shaded to 85%, giving a
     * gradient along the side.
     */
    private static void drawConeX(float baseX, float height, float radius, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        int segs = 20;

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(baseX + height, 0, 0).func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();

        for (int i = 0; i <= segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            float cy = (float) Math.cos(a) * radius;
            float cz = (float) Math.sin(a) * radius;
            b.func_181662_b(baseX, cy, cz).func_181666_a(col[0] * 0.85f, col[1] * 0.85f, col[2] * 0.85f, col[3]).func_181675_d();
        }
        t.func_78381_a();

        // The base cap is a separate fan centered on the axis at 70% brightness.
        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(baseX, 0, 0).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        // Walking the circle in reverse gives the cap the opposite winding to the side fan.
        for (int i = segs; i >= 0; i--)
        {
            double a = Math.PI * 2 * i / segs;
            float cy = (float) Math.cos(a) * radius;
            float cz = (float) Math.sin(a) * radius;
            b.func_181662_b(baseX, cy, cz).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * Same construction along Y, with the base circle in the XZ plane (cosine on X, sine on Z).
     */
    private static void drawConeY(float baseY, float height, float radius, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        int segs = 20;

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, baseY + height, 0).func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();

        for (int i = 0; i <= segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            float cx = (float) Math.cos(a) * radius;
            float cz = (float) Math.sin(a) * radius;
            b.func_181662_b(cx, baseY, cz).func_181666_a(col[0] * 0.85f, col[1] * 0.85f, col[2] * 0.85f, col[3]).func_181675_d();
        }
        t.func_78381_a();

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, baseY, 0).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        for (int i = segs; i >= 0; i--)
        {
            double a = Math.PI * 2 * i / segs;
            float cx = (float) Math.cos(a) * radius;
            float cz = (float) Math.sin(a) * radius;
            b.func_181662_b(cx, baseY, cz).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * Same construction along Z, with the base circle in the XY plane (cosine on X, sine on Y).
     */
    private static void drawConeZ(float baseZ, float height, float radius, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        int segs = 20;

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, 0, baseZ + height).func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();

        for (int i = 0; i <= segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            float cx = (float) Math.cos(a) * radius;
            float cy = (float) Math.sin(a) * radius;
            b.func_181662_b(cx, cy, baseZ).func_181666_a(col[0] * 0.85f, col[1] * 0.85f, col[2] * 0.85f, col[3]).func_181675_d();
        }
        t.func_78381_a();

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, 0, baseZ).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        for (int i = segs; i >= 0; i--)
        {
            double a = Math.PI * 2 * i / segs;
            float cx = (float) Math.cos(a) * radius;
            float cy = (float) Math.sin(a) * radius;
            b.func_181662_b(cx, cy, baseZ).func_181666_a(col[0] * 0.7f, col[1] * 0.7f, col[2] * 0.7f, col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * The ring lies in the YZ plane with angle 0 at +Y. A line loop closes itself, so i stops
     * before segs, unlike the fans.
     */
    private static void drawRingX(float r, int segs, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            b.func_181662_b(0, (float) Math.cos(a) * r, (float) Math.sin(a) * r)
                .func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * The ring lies in the XZ plane, starting on +X.
     */
    private static void drawRingY(float r, int segs, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            b.func_181662_b((float) Math.cos(a) * r, 0, (float) Math.sin(a) * r)
                .func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * The ring lies in the XY plane, starting on +X.
     */
    private static void drawRingZ(float r, int segs, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            b.func_181662_b((float) Math.cos(a) * r, (float) Math.sin(a) * r, 0)
                .func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * Draws a ring of the given radius that is perpendicular to the camera direction.
     * The ring is built in the plane spanned by the local-space camera-right and camera-up
     * vectors, so it always looks like an orthogonal circle in screen space.
     */
    private static void drawCameraFacingRing(float r, int segs, float[] col,
        float camRx, float camRy, float camRz,
        float camUx, float camUy, float camUz)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_LINE_LOOP, DefaultVertexFormats.field_181706_f);
        for (int i = 0; i < segs; i++)
        {
            double a = Math.PI * 2 * i / segs;
            // Each point is r * (cos a * right + sin a * up). This is a true circle only when the
            // two vectors are unit length and perpendicular; otherwise it becomes an ellipse.
            float c = (float) Math.cos(a) * r;
            float s = (float) Math.sin(a) * r;
            b.func_181662_b(c * camRx + s * camUx, c * camRy + s * camUy, c * camRz + s * camUz)
                .func_181666_a(col[0], col[1], col[2], col[3]).func_181675_d();
        }
        t.func_78381_a();
    }

    private static void drawSectorX(float r, float angle, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        // Segment count is the fraction of a full turn times 48, with a floor of 4. A quarter turn
        // (π/2) gives 12, 0.3 radians gives 2, which is raised to 4, and 2π gives 48.
        int segs = Math.max(4, (int) (Math.abs(angle) / (Math.PI * 2) * 48));

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        // The fan starts at the origin, and every vertex uses a fixed alpha of 0.35, ignoring
        // col[3].
        b.func_181662_b(0, 0, 0).func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        for (int i = 0; i <= segs; i++)
        {
            // The sign times the unsigned step equals i * angle / segs, so a negative angle sweeps
            // the other way from the same start. Angle 0 matches drawRingX's start at +Y, so the
            // sector lines up with the ring.
            double a = (angle >= 0 ? 1 : -1) * (i * Math.abs(angle) / segs);
            b.func_181662_b(0, (float) Math.cos(a) * r, (float) Math.sin(a) * r)
                .func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        }
        t.func_78381_a();
    }

    private static void drawSectorY(float r, float angle, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        // Same segment count and sweep as drawSectorX, but in the XZ plane starting from +X to
        // match drawRingY.
        int segs = Math.max(4, (int) (Math.abs(angle) / (Math.PI * 2) * 48));

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, 0, 0).func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        for (int i = 0; i <= segs; i++)
        {
            double a = (angle >= 0 ? 1 : -1) * (i * Math.abs(angle) / segs);
            b.func_181662_b((float) Math.cos(a) * r, 0, (float) Math.sin(a) * r)
                .func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        }
        t.func_78381_a();
    }

    private static void drawSectorZ(float r, float angle, float[] col)
    {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        // Same segment count and sweep as drawSectorX, but in the XY plane starting from +X to
        // match drawRingZ.
        int segs = Math.max(4, (int) (Math.abs(angle) / (Math.PI * 2) * 48));

        b.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        b.func_181662_b(0, 0, 0).func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        for (int i = 0; i <= segs; i++)
        {
            double a = (angle >= 0 ? 1 : -1) * (i * Math.abs(angle) / segs);
            b.func_181662_b((float) Math.cos(a) * r, (float) Math.sin(a) * r, 0)
                .func_181666_a(col[0], col[1], col[2], 0.35f).func_181675_d();
        }
        t.func_78381_a();
    }

    /**
     * Draws a 3D-shaded box with faux lighting on different faces.
     */
    private static void drawShadedBox(float minX, float minY, float minZ,
        float maxX, float maxY, float maxZ, float[] col)
    {
        // All six faces go into one quad batch, each with a fixed brightness factor: top 1.0, the
        // two Z-facing faces 0.85, the two X-facing faces 0.7 and bottom 0.55. Alpha is kept from
        // col.
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();

        b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);

        /* Top face (lightest) */
        float top = 1.0f;
        b.func_181662_b(minX, maxY, minZ).func_181666_a(col[0] * top, col[1] * top, col[2] * top, col[3]).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(col[0] * top, col[1] * top, col[2] * top, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(col[0] * top, col[1] * top, col[2] * top, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(col[0] * top, col[1] * top, col[2] * top, col[3]).func_181675_d();

        /* Bottom face (darkest) */
        float bot = 0.55f;
        b.func_181662_b(minX, minY, minZ).func_181666_a(col[0] * bot, col[1] * bot, col[2] * bot, col[3]).func_181675_d();
        b.func_181662_b(maxX, minY, minZ).func_181666_a(col[0] * bot, col[1] * bot, col[2] * bot, col[3]).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(col[0] * bot, col[1] * bot, col[2] * bot, col[3]).func_181675_d();
        b.func_181662_b(minX, minY, maxZ).func_181666_a(col[0] * bot, col[1] * bot, col[2] * bot, col[3]).func_181675_d();

        /* Front face (medium) */
        float side1 = 0.85f;
        // "Front" here is the maxZ face and "back" the minZ face; both use the same factor.
        b.func_181662_b(minX, minY, maxZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();

        /* Back face (medium) */
        b.func_181662_b(minX, minY, minZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(minX, maxY, minZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();
        b.func_181662_b(maxX, minY, minZ).func_181666_a(col[0] * side1, col[1] * side1, col[2] * side1, col[3]).func_181675_d();

        /* +X face (darker) */
        float side2 = 0.7f;
        b.func_181662_b(maxX, minY, minZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();

        /* -X face (darker) */
        b.func_181662_b(minX, minY, minZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(minX, minY, maxZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();
        b.func_181662_b(minX, maxY, minZ).func_181666_a(col[0] * side2, col[1] * side2, col[2] * side2, col[3]).func_181675_d();

        t.func_78381_a();

        /* Draw edge lines for extra definition */
        GL11.glLineWidth(1.5f);
        // GL_LINES takes independent pairs, so each of the 12 edges lists both endpoints, giving
        // 24 vertices. Edges are black at alpha 0.3 whatever the box color.
        b.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);

        float edge = 0.3f;

        /* Bottom face edges */
        b.func_181662_b(minX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();

        /* Top face edges */
        b.func_181662_b(minX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();

        /* Vertical edges */
        b.func_181662_b(minX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, minZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(maxX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, minY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();
        b.func_181662_b(minX, maxY, maxZ).func_181666_a(0, 0, 0, edge).func_181675_d();

        // Line width is left at 1.5 after this flush; callers set their own width before the next
        // line batch, and render resets it to 1 at the end.
        t.func_78381_a();
    }
}
