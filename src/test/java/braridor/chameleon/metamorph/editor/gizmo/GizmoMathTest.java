/*
 * Checks GizmoMath's pure helpers: ZYX Euler angles to matrix and back with reference angles
 * choosing among equal solutions, gimbal lock, Gram-Schmidt style orthonormalization, a 3 x 3
 * solve, the delta of a screen drag on a plane through a pivot, pixels per block, and angle
 * wrapping.
 */
package braridor.chameleon.metamorph.editor.gizmo;

import static org.junit.Assert.*;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class GizmoMathTest
{
    private static void assertEuler(float[] e, float x, float y, float z)
    {
        // Angles in degrees, compared to a hundredth of a degree.
        assertArrayEquals(new float[] {x, y, z}, e, 0.01F);
    }

    private static void assertSameMatrix(Matrix3f a, Matrix3f b)
    {
        // The message shows both matrices when they differ.
        assertTrue(a + " " + b, a.epsilonEquals(b, 1e-4F));
    }

    @Test
    public void eulerRoundTripsAndTheNearestSolution()
    {
        Matrix3f m = GizmoMath.eulerZYXToMatrix(30, -40, 70);

        /* Rz * Ry * Rx */
        Matrix3f zyx = GizmoMath.axisAngleToMatrix(new Vector3f(0, 0, 1), (float) Math.toRadians(70));

        zyx.mul(GizmoMath.axisAngleToMatrix(new Vector3f(0, 1, 0), (float) Math.toRadians(-40)));
        zyx.mul(GizmoMath.axisAngleToMatrix(new Vector3f(1, 0, 0), (float) Math.toRadians(30)));
        assertSameMatrix(zyx, m);

        assertEuler(GizmoMath.matrixToEulerZYX(m, 0, 0, 0), 30, -40, 70);
        // (x + 180, 180 - y, z + 180) is the same rotation: 210, 220, 250; the reference picks
        // this solution over (30, -40, 70).
        assertEuler(GizmoMath.matrixToEulerZYX(m, 200, 200, 260), 210, 220, 250);
        // Each angle moves by whole turns towards its reference: 30 + 360 = 390, -40 - 360 = -400,
        // 70 + 360 = 430.
        assertEuler(GizmoMath.matrixToEulerZYX(m, 390, -400, 430), 390, -400, 430);
        // 350 moves by 360 to the value nearest 10, giving -10; the other way round 10 becomes
        // 370.
        assertEquals(-10, GizmoMath.unwrapNearest(350, 10), 1e-4);
        assertEquals(370, GizmoMath.unwrapNearest(10, 350), 1e-4);
    }

    @Test
    public void gimbalLockKeepsTheReferenceZ()
    {
        // At Y = 90 or -90 the X and Z turns act about the same axis, so only their combination is
        // fixed; the solver keeps the reference Z of 5, puts the rest into X, and the matrix still
        // matches.
        for (float y : new float[] {90, -90})
        {
            Matrix3f m = GizmoMath.eulerZYXToMatrix(20, y, 0);
            float[] e = GizmoMath.matrixToEulerZYX(m, 0, y, 5);

            assertEquals(5, e[2], 0);
            assertEquals(y, e[1], 0.01);
            assertSameMatrix(m, GizmoMath.eulerZYXToMatrix(e[0], e[1], e[2]));
        }
    }

    @Test
    public void orthonormalizeGivesARightHandedRotation()
    {
        // Columns are (2, 0, 0), (1, 1, 0) and (0, 0, -3); normalizing gives x, removing x from
        // column 1 gives y, and column 2 becomes +z rather than -z, so the result is the identity.
        Matrix3f m = new Matrix3f(2, 1, 0, 0, 1, 0, 0, 0, -3);

        GizmoMath.orthonormalize(m);
        assertSameMatrix(new Matrix3f(1, 0, 0, 0, 1, 0, 0, 0, 1), m);

        // An all-zero matrix still comes out as a rotation with determinant 1, starting from x.
        m = new Matrix3f(0, 0, 0, 0, 0, 0, 0, 0, 0);
        GizmoMath.orthonormalize(m);
        assertEquals(1, m.determinant(), 1e-5);
        assertEquals(1, m.m00, 0);

        /* Column 1 parallel to column 0 */
        m = new Matrix3f(1, 2, 0, 0, 0, 0, 0, 0, 0);
        GizmoMath.orthonormalize(m);
        assertEquals(1, m.determinant(), 1e-5);

        Matrix3f t = new Matrix3f(m);

        t.transpose();
        t.mul(m);
        // Transpose times matrix equals identity only for orthonormal columns.
        assertSameMatrix(new Matrix3f(1, 0, 0, 0, 1, 0, 0, 0, 1), t);
    }

    @Test
    public void solveLinear3()
    {
        Vector3f c0 = new Vector3f(1, 0, 0);
        Vector3f c1 = new Vector3f(1, 1, 0);
        Vector3f c2 = new Vector3f(0, 1, 2);

        // 2 * (1, 0, 0) + 3 * (1, 1, 0) - 1 * (0, 1, 2) = (5, 2, -2).
        assertEquals(new Vector3f(2, 3, -1), GizmoMath.solveLinear3(c0, c1, c2, new Vector3f(5, 2, -2)));
        assertEquals(new Vector3f(5, 7, 7), GizmoMath.solveLinear3(c0, c1, c1, new Vector3f(5, 2, -2)));
    }

    @Test
    public void rayAndPlane()
    {
        float[] proj = ModelGizmoTest.PROJ;
        int[] vp = {0, 0, 100, 100};
        Vector3f pivot = new Vector3f(0, 0, -5);
        Vector3f facing = new Vector3f(0, 0, 1);

        // One block is 50 px, so a drag 10 px right and 20 px up from (50, 50) moves 0.2 and 0.4
        // blocks; the second call scales mouse coordinates by 2, so 5 px become 10 px, 0.2 blocks.
        assertTrue(new Vector3f(0.2F, 0.4F, 0).epsilonEquals(GizmoMath.rayPlaneDelta(proj, vp, 1, 100, pivot, facing, 50, 50, 60, 30), 1e-5F));
        assertTrue(new Vector3f(0.2F, 0.2F, 0).epsilonEquals(GizmoMath.rayPlaneDelta(proj, vp, 2, 100, pivot, facing, 25, 25, 30, 20), 1e-5F));
        /* Tilted 45 degrees, the plane is hit deeper */
        Vector3f delta = GizmoMath.rayPlaneDelta(proj, vp, 1, 100, pivot, new Vector3f(0, 0.7071F, 0.7071F), 50, 50, 50, 40);

        assertEquals(0.2, delta.y, 1e-4);
        assertEquals(-0.2, delta.z, 1e-4);
        /* Edge on, behind the eye, or no projection */
        assertNull(GizmoMath.rayPlaneDelta(proj, vp, 1, 100, pivot, new Vector3f(1, 0, 0), 50, 50, 60, 30));
        assertNull(GizmoMath.rayPlaneDelta(proj, vp, 1, 100, new Vector3f(0, 0, 5), facing, 50, 50, 60, 30));
        assertNull(GizmoMath.rayPlaneDelta(new float[16], vp, 1, 100, pivot, facing, 50, 50, 60, 30));

        assertEquals(50, GizmoMath.measurePixelsPerBlock(proj, vp, 1, 100, pivot), 1e-4);
        // Without a projection the measure falls back to 60.
        assertEquals(60, GizmoMath.measurePixelsPerBlock(new float[16], vp, 1, 100, pivot), 0);
        // 4.5 pi less two whole turns is pi / 2.
        assertEquals(Math.PI / 2, GizmoMath.wrapPi(Math.PI * 4.5), 1e-9);
    }
}
