/* Stand-in for Forge's coremod loading plugin interface: the host asks it for the class
 * transformers to load classes through. */
package net.minecraftforge.fml.relauncher;

public interface IFMLLoadingPlugin
{
    /** Names of the class transformers */
    String[] getASMTransformerClass();
}
