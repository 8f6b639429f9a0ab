// Stand-in for LaunchWrapper's IClassTransformer (Minecraft 1.12.2), see README.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
