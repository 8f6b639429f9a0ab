package com.lanrorex.slo1122;

import java.net.URL;

import com.lanrorex.slo1122.core.SLOLoadingPlugin;

import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the stand-in LaunchClassLoader with the loading plugin's transformers
 * registered, as the host loads the mod: game classes are patched and the test sees their helpers.
 */
public final class InLauncher extends BlockJUnit4ClassRunner {
    public InLauncher(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // The plugin's, the test's and the launcher's code sources form this loader's classpath.
        LaunchClassLoader loader = new LaunchClassLoader(new URL[] {
                where(SLOLoadingPlugin.class), where(test), where(LaunchClassLoader.class)});
        for (String transformer : new SLOLoadingPlugin().getASMTransformerClass()) loader.registerTransformer(transformer);
        // Loading the test by name through this loader makes the test and every game class it
        // touches pass through the transformers. JUnit then runs that copy.
        return Class.forName(test.getName(), true, loader);
    }

    private static URL where(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
