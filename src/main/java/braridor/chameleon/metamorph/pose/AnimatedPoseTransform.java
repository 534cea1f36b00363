package braridor.chameleon.metamorph.pose;

/**
 * Transform of one bone in a pose, rotations in radians.
 */
public class AnimatedPoseTransform
{
    public float x;
    public float y;
    public float z;
    public float rotateX;
    public float rotateY;
    public float rotateZ;
    public float scaleX = 1;
    public float scaleY = 1;
    public float scaleZ = 1;
}
