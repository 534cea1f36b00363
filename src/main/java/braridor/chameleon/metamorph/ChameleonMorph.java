package braridor.chameleon.metamorph;

import braridor.chameleon.lib.ChameleonModel;
import braridor.metamorph.api.morphs.AbstractMorph;

/**
 * A morph that shows a model of this mod.
 */
public class ChameleonMorph extends AbstractMorph
{
    public ChameleonModel model;

    public ChameleonModel getModel()
    {
        return this.model;
    }
}
