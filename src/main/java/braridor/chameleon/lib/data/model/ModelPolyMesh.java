package braridor.chameleon.lib.data.model;

/**
 * The poly mesh that a bone may hold beside its cubes.
 */
public class ModelPolyMesh
{}
