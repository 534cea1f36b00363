package braridor.chameleon.core;

import java.util.Map;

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

    /* The @Mod class in the same jar is the mod; there is no setup hook, no launch data to keep
     * and no access transformer. */
    @Override
    public String getModContainerClass()
    {
        return null;
    }

    @Override
    public String getSetupClass()
    {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data)
    {}

    @Override
    public String getAccessTransformerClass()
    {
        return null;
    }
}
