package braridor.chameleon.metamorph.pose;

/**
 * A pose: transforms keyed by bone, and by cube within a bone.
 */
public class AnimatedPose
{
    /**
     * Key of a bone's cube. The index follows the last '#', so each bone and index pair gets its
     * own key.
     */
    public static String cubeKey(String bone, int index)
    {
        return bone + "#" + index;
    }
}
