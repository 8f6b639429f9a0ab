// Stand-in for LaunchWrapper's Launch (Minecraft 1.12.2), see README: reads mods/, registers each
// coremod's transformers on a LaunchClassLoader and calls the game's main through it.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

public class Launch {
    public static LaunchClassLoader classLoader;

    public static void main(String[] args) throws Exception {
        File[] jars = modJars();
        List<URL> urls = new ArrayList<URL>();
        urls.add(Launch.class.getProtectionDomain().getCodeSource().getLocation());
        for (File jar : jars) urls.add(jar.toURI().toURL());
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
        Thread.currentThread().setContextClassLoader(classLoader);
        // Finds coremods from each jar's FMLCorePlugin attribute and registers transformers in
        // jar-name order, ignoring SortingIndex, unlike real LaunchWrapper, where FML's tweaker
        // discovers coremods and sorts them by that index.
        for (File file : jars) {
            String plugin = manifest(file, "FMLCorePlugin");
            if (plugin == null) continue;
            IFMLLoadingPlugin loading = (IFMLLoadingPlugin) classLoader.loadClass(plugin).newInstance();
            String[] transformers = loading.getASMTransformerClass();
            if (transformers != null) for (String transformer : transformers) classLoader.registerTransformer(transformer);
        }
        Class.forName("net.minecraft.server.MinecraftServer", true, classLoader).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The jars in the game folder's mods/. */
    public static File[] modJars() {
        File[] jars = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return new File[0];
        Arrays.sort(jars);
        return jars;
    }

    /** An attribute of a jar's manifest, or null. */
    public static String manifest(File jar, String attribute) throws java.io.IOException {
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
        }
    }
}
