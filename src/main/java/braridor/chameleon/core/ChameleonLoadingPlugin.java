package braridor.chameleon.core;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * The coremod's loading plugin, named in the jar's manifest. It hands the class transformer to
 * the launch wrapper.
 */
public class ChameleonLoadingPlugin implements IFMLLoadingPlugin
{
    @Override
    public String[] getASMTransformerClass()
    {
        return new String[] {ChameleonClassTransformer.class.getName()};
    }
}
