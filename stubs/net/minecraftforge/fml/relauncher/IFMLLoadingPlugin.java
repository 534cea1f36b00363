/* Stand-in for Forge's coremod loading plugin interface: the host asks it for the class
 * transformers to load classes through, its mod container, setup class and access transformer,
 * and hands it the launch's data. */
package net.minecraftforge.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin
{
    /** Names of the class transformers */
    String[] getASMTransformerClass();

    /** Name of the coremod's own mod container, or null */
    String getModContainerClass();

    /** Name of a class to call before the game loads, or null */
    String getSetupClass();

    /** Hands the plugin the launch's data */
    void injectData(Map<String, Object> data);

    /** Name of the access transformer, or null */
    String getAccessTransformerClass();
}
