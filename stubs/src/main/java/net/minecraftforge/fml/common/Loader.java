// Stand-in for Forge 1.12.2's Loader, see README: finds the @Mod classes in the jars of mods/
// (a coremod jar only when it says FMLCorePluginContainsFMLMod), records their modids before any
// is called, creates them and calls their @Mod.EventHandler methods.
package net.minecraftforge.fml.common;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.launchwrapper.Launch;

public class Loader {
    private static final Set<String> MODIDS = Collections.synchronizedSet(new HashSet<String>());
    private static final List<Object> MODS = new ArrayList<Object>();

    public static boolean isModLoaded(String modid) { return MODIDS.contains(modid); }

    public static void loadMods() throws Exception {
        List<Class<?>> found = new ArrayList<Class<?>>();
        for (File file : Launch.modJars()) {
            if (Launch.manifest(file, "FMLCorePlugin") != null
                    && !"true".equals(Launch.manifest(file, "FMLCorePluginContainsFMLMod"))) continue;
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (!name.endsWith(".class")) continue;
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Loader.class.getClassLoader());
                    if (type.isAnnotationPresent(Mod.class)) found.add(type);
                }
            }
        }
        for (Class<?> type : found) MODIDS.add(type.getAnnotation(Mod.class).modid());
        for (Class<?> type : found) MODS.add(type.newInstance());
    }

    /** Calls each mod's @Mod.EventHandler methods that take this event. */
    public static void post(Object event) throws Exception {
        for (Object mod : MODS)
            for (Method method : mod.getClass().getMethods())
                if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(mod, event);
    }
}
