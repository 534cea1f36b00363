/*
 * Loads classes child-first with bytecode rewriting: a class whose name matches none of the parent
 * prefixes and whose class file the parent can see is read as bytes, passed through each
 * registered transformer in turn and defined here, while everything else is delegated to the
 * parent. findLoadedClass under a per-name lock means each such class is defined by this loader
 * once.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;

/**
 * The launch wrapper's part: the game's and the mods' classes are loaded by this loader itself,
 * each passed through the registered class transformers on its way in. The JDK, the libraries,
 * the launch wrapper and Forge's relauncher come from the parent.
 */
public class LaunchClassLoader extends ClassLoader
{
    /**
     * Classes under these prefixes must be one copy shared with code outside this loader, such as
     * IClassTransformer and IFMLLoadingPlugin that callers cast to, so they are never defined
     * here.
     */
    private static final String[] PARENT_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "org.junit.", "junit.", "org.hamcrest.", "org.objectweb.asm.", "com.google.gson.", "org.lwjgl.", "net.minecraft.launchwrapper.", "net.minecraftforge.fml.relauncher."};

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(ClassLoader parent)
    {
        super(parent);
    }

    public void registerTransformer(String name) throws ReflectiveOperationException
    {
        // The transformer class itself goes through this loader, so transformers registered
        // earlier also rewrite it.
        this.transformers.add((IClassTransformer) this.loadClass(name).newInstance());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        synchronized (this.getClassLoadingLock(name))
        {
            Class<?> loaded = this.findLoadedClass(name);
            // bytes stays null when the class is already defined, falls under a parent prefix or
            // has no class file in the parent; e.g. java.lang.String and a name with no class file
            // both go to the parent.
            byte[] bytes = loaded == null && !this.fromParent(name) ? this.read(name) : null;

            if (loaded == null && bytes == null)
            {
                return super.loadClass(name, resolve);
            }

            if (loaded == null)
            {
                for (IClassTransformer transformer : this.transformers)
                {
                    // Each transformer gets the output of the one before, with the class name
                    // given for both name arguments.
                    bytes = transformer.transform(name, name, bytes);
                }

                loaded = this.defineClass(name, bytes, 0, bytes.length);
            }

            if (resolve)
            {
                this.resolveClass(loaded);
            }

            return loaded;
        }
    }

    private boolean fromParent(String name)
    {
        for (String prefix : PARENT_PACKAGES)
        {
            if (name.startsWith(prefix))
            {
                return true;
            }
        }

        return false;
    }

    private byte[] read(String name) throws ClassNotFoundException
    {
        try (InputStream stream = this.getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
        {
            if (stream == null)
            {
                return null;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            for (int read = stream.read(buffer); read > 0; read = stream.read(buffer))
            {
                bytes.write(buffer, 0, read);
            }

            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new ClassNotFoundException(name, e);
        }
    }
}
