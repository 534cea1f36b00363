package braridor.chameleon;

import example.ChameleonExample;
import example.LaunchClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class as the game runs the mod: the class, and all that it uses of the game and the
 * mods, is loaded by the one launch class loader through the coremod's transformer.
 */
public class LaunchRunner extends BlockJUnit4ClassRunner
{
    private static LaunchClassLoader loader;

    public LaunchRunner(Class<?> test) throws InitializationError
    {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws InitializationError
    {
        try
        {
            if (loader == null)
            {
                loader = ChameleonExample.launchLoader(test.getClassLoader());
            }

            return loader.loadClass(test.getName());
        }
        catch (ReflectiveOperationException e)
        {
            throw new InitializationError(e);
        }
    }
}
