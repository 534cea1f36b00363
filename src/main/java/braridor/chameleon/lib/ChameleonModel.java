package braridor.chameleon.lib;

import braridor.chameleon.lib.data.model.Model;

/**
 * A loaded model of the morphs
 */
public class ChameleonModel
{
    public Model model;

    public ChameleonModel(Model model)
    {
        this.model = model;
    }
}
