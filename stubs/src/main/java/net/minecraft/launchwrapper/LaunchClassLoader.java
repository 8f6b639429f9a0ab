// Stand-in for LaunchWrapper's LaunchClassLoader (Minecraft 1.12.2), see README: loads game and mod
// classes itself, each class's bytes passed through every registered transformer.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LaunchClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "org.objectweb.asm.",
            "net.minecraft.launchwrapper.", "net.minecraftforge.fml.relauncher."};
    private final List<IClassTransformer> transformers = new CopyOnWriteArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        } catch (ReflectiveOperationException e) {
            // LaunchWrapper logs this failure and goes on, but here it stops the caller.
            throw new IllegalStateException("Cannot create transformer " + transformerClassName, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return getParent().loadClass(name);
            URL resource = findResource(name.replace('.', '/') + ".class");
            if (resource == null) return getParent().loadClass(name);
            byte[] bytes = read(resource);
            // Both names are always the same here; LaunchWrapper passes the remapped name as the
            // second.
            for (IClassTransformer transformer : transformers) bytes = transformer.transform(name, name, bytes);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static byte[] read(URL resource) throws ClassNotFoundException {
        try (InputStream in = resource.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException(resource.toString(), e);
        }
    }
}
