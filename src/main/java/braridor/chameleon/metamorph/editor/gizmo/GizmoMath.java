/*
 * Helpers that read an OpenGL column-major modelview array into an eye-space frame (pivot, unit
 * axes, per-axis scales, view direction), convert between ZYX Euler degrees and rotation matrices,
 * and turn GUI-scaled mouse positions into eye-space rays. Drag deltas are measured on a plane
 * through the pivot, and pixels per block are estimated by projecting eye points back to the
 * screen. Every screen method takes the same projection array, viewport, scale factor and display
 * height, and uses the mouse position's GUI-coordinate convention (origin top-left, divided by the
 * scale factor). No state is shared apart from constants.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Small linear-algebra helpers for {@link ModelGizmo}.
 */
final class GizmoMath
{
    /**
     * Compared against squared lengths, so the effective length threshold is about 0.0032.
     */
    private static final float EPS = 1e-5F;

    private GizmoMath()
    {
    }

    /**
     * Eye-space frame of the model at its pivot: unit axis directions and the lengths they were
     * divided by.
     */
    static final class Basis
    {
        final Vector3f pivotEye;
        final Vector3f axisX;
        final Vector3f axisY;
        final Vector3f axisZ;
        /**
         * Unit vector from the pivot toward the eye origin, or +Z when the pivot sits at the
         * origin.
         */
        final Vector3f viewDir;
        final float scaleX;
        final float scaleY;
        final float scaleZ;

        Basis(Vector3f pivotEye, Vector3f axisX, Vector3f axisY, Vector3f axisZ, Vector3f viewDir, float scaleX, float scaleY, float scaleZ)
        {
            this.pivotEye = pivotEye;
            this.axisX = axisX;
            this.axisY = axisY;
            this.axisZ = axisZ;
            this.viewDir = viewDir;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        /**
         * Plane, CENTER and NONE handles have no single axis and give null, so callers must check.
         */
        Vector3f axis(GizmoMode.Handle handle)
        {
            if (handle == GizmoMode.Handle.AXIS_X) return axisX;
            if (handle == GizmoMode.Handle.AXIS_Y) return axisY;
            if (handle == GizmoMode.Handle.AXIS_Z) return axisZ;

            return null;
        }

        /**
         * Column 2 is rebuilt from X and Y by orthonormalize, so the result is right-handed even
         * if axisZ points the other way.
         */
        Matrix3f toRotationMatrix()
        {
            Matrix3f m = new Matrix3f();

            m.setColumn(0, axisX);
            m.setColumn(1, axisY);
            m.setColumn(2, axisZ);

            GizmoMath.orthonormalize(m);

            return m;
        }
    }

    /**
     * Indices 0-2, 4-6 and 8-10 are the upper 3x3 columns and 12-14 the translation; scales are
     * clamped to at least 0.001 before dividing, e.g. column (2,0,0) gives scaleX 2 and axisX
     * (1,0,0).
     */
    static Basis extractBasis(float[] mv)
    {
        Vector3f c0 = new Vector3f(mv[0], mv[1], mv[2]);
        Vector3f c1 = new Vector3f(mv[4], mv[5], mv[6]);
        Vector3f c2 = new Vector3f(mv[8], mv[9], mv[10]);
        float sx = Math.max(1e-3F, c0.length());
        float sy = Math.max(1e-3F, c1.length());
        float sz = Math.max(1e-3F, c2.length());

        c0.scale(1F / sx);
        c1.scale(1F / sy);
        c2.scale(1F / sz);

        Vector3f pivot = new Vector3f(mv[12], mv[13], mv[14]);
        // The eye sits at the origin in eye space, so negating the pivot points back at the
        // camera.
        Vector3f viewDir = new Vector3f(-pivot.x, -pivot.y, -pivot.z);

        if (viewDir.lengthSquared() < 1e-8F)
        {
            viewDir.set(0F, 0F, 1F);
        }
        else
        {
            viewDir.normalize();
        }

        return new Basis(pivot, c0, c1, c2, viewDir, sx, sy, sz);
    }

    /**
     * Builds Rz·Ry·Rx from degrees; for (0,90,0), m00 is 0, m02 is 1 and m20 is -1.
     */
    static Matrix3f eulerZYXToMatrix(float rxDeg, float ryDeg, float rzDeg)
    {
        float x = (float) Math.toRadians(rxDeg);
        float y = (float) Math.toRadians(ryDeg);
        float z = (float) Math.toRadians(rzDeg);
        float cx = (float) Math.cos(x);
        float sx = (float) Math.sin(x);
        float cy = (float) Math.cos(y);
        float sy = (float) Math.sin(y);
        float cz = (float) Math.cos(z);
        float sz = (float) Math.sin(z);
        Matrix3f m = new Matrix3f();

        m.m00 = cz * cy;
        m.m01 = cz * sy * sx - sz * cx;
        m.m02 = cz * sy * cx + sz * sx;
        m.m10 = sz * cy;
        m.m11 = sz * sy * sx + cz * cx;
        m.m12 = sz * sy * cx - cz * sx;
        m.m20 = -sy;
        m.m21 = cy * sx;
        m.m22 = cy * cx;

        return m;
    }

    /**
     * ZYX extraction that picks, among the two mathematically equivalent Euler solutions, the
     * one whose components are closest (in unwrapped degrees) to {@code (refRx, refRy, refRz)}.
     * The returned angles are already unwrapped near the reference.
     */
    static float[] matrixToEulerZYX(Matrix3f m, float refRx, float refRy, float refRz)
    {
        // Equals |cos y|, since m21 = cos y·sin x and m22 = cos y·cos x.
        double cy = Math.hypot(m.m21, m.m22);

        if (cy > 1e-5)
        {
            double y1 = Math.atan2(-m.m20, cy);
            double x1 = Math.atan2(m.m21, m.m22);
            double z1 = Math.atan2(m.m10, m.m00);
            // The second solution (180°−y, x+180°, z+180°) gives the same matrix because the sign
            // flips cancel; with reference (180,180,180) and the identity, c1 is (0,0,0) but c2 is
            // (180,180,180) at distance 0, so c2 wins.
            double y2 = Math.PI - y1;
            double x2 = x1 + Math.PI;
            double z2 = z1 + Math.PI;

            float[] c1 = new float[]{unwrapNearest((float) Math.toDegrees(x1), refRx), unwrapNearest((float) Math.toDegrees(y1), refRy), unwrapNearest((float) Math.toDegrees(z1), refRz)};
            float[] c2 = new float[]{unwrapNearest((float) Math.toDegrees(x2), refRx), unwrapNearest((float) Math.toDegrees(y2), refRy), unwrapNearest((float) Math.toDegrees(z2), refRz)};

            float d1 = eulerDistSq(c1, refRx, refRy, refRz);
            float d2 = eulerDistSq(c2, refRx, refRy, refRz);

            return d1 <= d2 ? c1 : c2;
        }

        // Gimbal lock at y = ±90°: only x−z (or x+z) is defined by the matrix, so z is held at the
        // reference and x is solved from m01 and m11.
        double y = m.m20 < 0F ? Math.PI * 0.5 : -Math.PI * 0.5;
        double zRad = Math.toRadians(refRz);
        double xRad = m.m20 < 0F ? zRad + Math.atan2(m.m01, m.m11) : Math.atan2(-m.m01, m.m11) - zRad;

        // refRz is returned unchanged, keeping z where the caller had it.
        return new float[]{unwrapNearest((float) Math.toDegrees(xRad), refRx), unwrapNearest((float) Math.toDegrees(y), refRy), refRz};
    }

    /**
     * Squared distance in degrees, used only to rank the two Euler candidates.
     */
    private static float eulerDistSq(float[] e, float rx, float ry, float rz)
    {
        float dx = e[0] - rx;
        float dy = e[1] - ry;
        float dz = e[2] - rz;

        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Java's % keeps the dividend's sign, so diff lies in (−360, 360) and is folded to [−180,
     * 180]; deg 350 near 10 gives −10, and deg −170 near 170 gives 190.
     */
    static float unwrapNearest(float deg, float reference)
    {
        float diff = (deg - reference) % 360F;

        if (diff > 180F)
        {
            diff -= 360F;
        }
        else if (diff < -180F)
        {
            diff += 360F;
        }

        return reference + diff;
    }

    /**
     * Gram-Schmidt that keeps column 0's direction and rebuilds column 2 as c0 x c1. The input
     * column 2 is not used, and the result is always right-handed.
     */
    static void orthonormalize(Matrix3f m)
    {
        Vector3f c0 = new Vector3f();
        Vector3f c1 = new Vector3f();
        Vector3f c2 = new Vector3f();

        m.getColumn(0, c0);
        m.getColumn(1, c1);
        m.getColumn(2, c2);

        // A near-zero column 0 falls back to the X axis.
        if (c0.lengthSquared() < EPS) c0.set(1F, 0F, 0F);
        else c0.normalize();

        float d01 = c0.dot(c1);

        // Removes c1's component along c0.
        c1.scaleAdd(-d01, c0, c1);

        // c1 was parallel to c0, so a helper axis not close to c0 (|c0.x| < 0.9 rules out X) is
        // crossed with c0 to get a perpendicular.
        if (c1.lengthSquared() < EPS)
        {
            Vector3f helperAxis = Math.abs(c0.x) < 0.9F ? new Vector3f(1F, 0F, 0F) : new Vector3f(0F, 1F, 0F);

            c1.cross(helperAxis, c0);
        }

        c1.normalize();
        // Taking c2 as c0×c1 is what makes the result right-handed.
        c2.cross(c0, c1);
        c2.normalize();

        m.setColumn(0, c0);
        m.setColumn(1, c1);
        m.setColumn(2, c2);
    }

    /**
     * A zero-length axis returns the identity; otherwise the angle (radians) turns right-handedly
     * about the normalized axis.
     */
    static Matrix3f axisAngleToMatrix(Vector3f axis, float angleRad)
    {
        Vector3f unit = new Vector3f(axis);

        if (unit.lengthSquared() < EPS)
        {
            return new Matrix3f(1F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, 1F);
        }

        unit.normalize();

        Matrix3f rot = new Matrix3f();

        rot.set(new AxisAngle4f(unit.x, unit.y, unit.z, angleRad));

        return rot;
    }

    /**
     * Solves a·c0 + b·c1 + c·c2 = rhs by Cramer's rule with triple products; columns
     * (2,0,0),(0,1,0),(0,0,1) and rhs (4,3,0) give det 2 and (2,3,0). Near-singular columns fall
     * back to plain dot products, exact only for orthonormal columns.
     */
    static Vector3f solveLinear3(Vector3f c0, Vector3f c1, Vector3f c2, Vector3f rhs)
    {
        Vector3f cross12 = new Vector3f();

        cross12.cross(c1, c2);

        float det = c0.dot(cross12);

        if (Math.abs(det) < 1e-4F)
        {
            return new Vector3f(rhs.dot(c0), rhs.dot(c1), rhs.dot(c2));
        }

        Vector3f cross20 = new Vector3f();
        Vector3f cross01 = new Vector3f();

        cross20.cross(c2, c0);
        cross01.cross(c0, c1);

        float invDet = 1F / det;

        return new Vector3f(rhs.dot(cross12) * invDet, rhs.dot(cross20) * invDet, rhs.dot(cross01) * invDet);
    }

    /**
     * Ray–plane intersection in eye space: project mouse to plane through {@code pivotEye} with
     * normal {@code planeNormal}, then return delta between the two hit points.
     */
    static Vector3f rayPlaneDelta(float[] projColMajor, int[] viewport, float scaleFactor, int displayHeight, Vector3f pivotEye, Vector3f planeNormal, float startMx, float startMy, float curMx, float curMy)
    {
        // invertColMajor yields null when the projection cannot be inverted.
        Matrix4f invProj = invertColMajor(projColMajor);

        if (invProj == null)
        {
            return null;
        }

        // Both rays share one inverse projection, so the delta is only the in-plane motion from
        // drag start to now.
        Vector3f[] r0 = eyeRay(invProj, viewport, scaleFactor, displayHeight, startMx, startMy);
        Vector3f[] r1 = eyeRay(invProj, viewport, scaleFactor, displayHeight, curMx, curMy);
        Vector3f hit0 = intersectRayPlane(r0[0], r0[1], pivotEye, planeNormal);
        Vector3f hit1 = intersectRayPlane(r1[0], r1[1], pivotEye, planeNormal);

        // Null when either ray grazes the plane or meets it behind its origin.
        if (hit0 == null || hit1 == null)
        {
            return null;
        }

        Vector3f delta = new Vector3f(hit1);

        delta.sub(hit0);

        return delta;
    }

    /** Approximate on-screen pixels per 1 block at pivot depth. */
    static float measurePixelsPerBlock(float[] projColMajor, int[] viewport, float scaleFactor, int displayHeight, Vector3f pivotEye)
    {
        // Projects the pivot and a point one unit along eye X; the GUI-pixel distance is floored
        // at 8, and 60 is used when either projection fails.
        Matrix4f proj = fromColMajor(projColMajor);
        ScreenPoint p0 = projectEyePoint(proj, viewport, scaleFactor, displayHeight, pivotEye.x, pivotEye.y, pivotEye.z);
        ScreenPoint px = projectEyePoint(proj, viewport, scaleFactor, displayHeight, pivotEye.x + 1F, pivotEye.y, pivotEye.z);

        if (p0 == null || px == null)
        {
            return 60F;
        }

        float dx = px.x - p0.x;
        float dy = px.y - p0.y;

        return Math.max(8F, (float) Math.sqrt(dx * dx + dy * dy));
    }

    private static final class ScreenPoint
    {
        final float x;
        final float y;

        ScreenPoint(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Standard GL window mapping, then Y is flipped because window Y grows upward while GUI Y
     * grows downward.
     */
    private static ScreenPoint projectEyePoint(Matrix4f proj, int[] viewport, float scaleFactor, int displayHeight, float eyeX, float eyeY, float eyeZ)
    {
        Vector4f clip = new Vector4f(eyeX, eyeY, eyeZ, 1F);

        proj.transform(clip);

        if (Math.abs(clip.w) < 1e-5F)
        {
            return null;
        }

        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        float winX = viewport[0] + (ndcX * 0.5F + 0.5F) * viewport[2];
        float winY = viewport[1] + (ndcY * 0.5F + 0.5F) * viewport[3];

        return new ScreenPoint(winX / scaleFactor, (displayHeight - winY) / scaleFactor);
    }

    /**
     * Reverses projectEyePoint; viewport sizes are clamped to at least 1. With scale 2, height 480
     * and viewport (0,0,640,480), GUI (160,120) maps to NDC (0,0).
     */
    private static Vector3f[] eyeRay(Matrix4f invProj, int[] viewport, float scaleFactor, int displayHeight, float guiX, float guiY)
    {
        float winX = guiX * scaleFactor;
        float winY = displayHeight - guiY * scaleFactor;
        float ndcX = 2F * (winX - viewport[0]) / Math.max(1F, viewport[2]) - 1F;
        float ndcY = 2F * (winY - viewport[1]) / Math.max(1F, viewport[3]) - 1F;
        // NDC z −1 and 1 are the near and far planes, so the ray runs from near to far.
        Vector3f near = unprojectPoint(invProj, ndcX, ndcY, -1F);
        Vector3f far = unprojectPoint(invProj, ndcX, ndcY, 1F);
        Vector3f dir = new Vector3f(far);

        dir.sub(near);

        if (dir.lengthSquared() < 1e-8F)
        {
            dir.set(0F, 0F, -1F);
        }
        else
        {
            dir.normalize();
        }

        return new Vector3f[] {near, dir};
    }

    private static Vector3f unprojectPoint(Matrix4f invProj, float ndcX, float ndcY, float ndcZ)
    {
        Vector4f v = new Vector4f(ndcX, ndcY, ndcZ, 1F);

        invProj.transform(v);

        // A w near zero is left undivided rather than blowing up.
        float invW = Math.abs(v.w) < 1e-5F ? 1F : 1F / v.w;

        return new Vector3f(v.x * invW, v.y * invW, v.z * invW);
    }

    private static Vector3f intersectRayPlane(Vector3f rayOrigin, Vector3f rayDir, Vector3f planePt, Vector3f planeNormal)
    {
        float denom = rayDir.dot(planeNormal);

        // With unit vectors, |dot| < 0.18 rejects rays within about 10° of lying in the plane,
        // where hits jump far.
        if (Math.abs(denom) < 0.18F)
        {
            return null;
        }

        Vector3f diff = new Vector3f(planePt);
        diff.sub(rayOrigin);

        float t = diff.dot(planeNormal) / denom;

        // t ≤ 0 means the plane is behind the ray origin.
        if (t <= 0F)
        {
            return null;
        }

        Vector3f hit = new Vector3f(rayOrigin);

        hit.scaleAdd(t, rayDir, hit);

        return hit;
    }

    /**
     * The vecmath constructor takes row-major arguments, so the column-major array is transposed
     * into it and 12-14 land in the last column.
     */
    private static Matrix4f fromColMajor(float[] m)
    {
        return new Matrix4f(
            m[0], m[4], m[8], m[12],
            m[1], m[5], m[9], m[13],
            m[2], m[6], m[10], m[14],
            m[3], m[7], m[11], m[15]
        );
    }

    private static Matrix4f invertColMajor(float[] m)
    {
        try
        {
            Matrix4f inv = fromColMajor(m);

            inv.invert();

            return inv;
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    /**
     * Folds any angle into [−π, π] by whole turns; 4π becomes 0.
     */
    static double wrapPi(double rad)
    {
        while (rad > Math.PI) rad -= Math.PI * 2D;
        while (rad < -Math.PI) rad += Math.PI * 2D;

        return rad;
    }
}
