package braridor.chameleon.lib.data.model;

import javax.vecmath.Vector3f;

/**
 * Translation, scale and rotation of a bone.
 */
public class ModelTransform
{
    public Vector3f translate = new Vector3f();
    public Vector3f scale = new Vector3f(1, 1, 1);
    public Vector3f rotation = new Vector3f();
}
