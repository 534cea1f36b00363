package braridor.chameleon.lib.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model data: the root bones, each holding its own subtree.
 */
public class Model
{
    public List<ModelBone> bones = new ArrayList<ModelBone>();
}
