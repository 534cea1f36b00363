package braridor.chameleon.lib.data.model;

/**
 * A cube of a bone, with the pose applied on top of it (null when unposed).
 */
public class ModelCube
{
    public ModelTransform pose;
}
