/* Stand-in (a working replacement) for blockbuster's custom model morph: its model and its own pose, if set. */
package braridor.blockbuster_pack.morphs;

import braridor.blockbuster.api.Model;
import braridor.metamorph.api.morphs.AbstractMorph;

public class CustomMorph extends AbstractMorph
{
    public Model model;
    public Object customPose;
}
