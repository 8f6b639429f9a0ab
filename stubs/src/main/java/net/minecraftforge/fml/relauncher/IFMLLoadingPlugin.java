// Stand-in for Forge 1.12.2's IFMLLoadingPlugin, see README.
package net.minecraftforge.fml.relauncher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();
    String getModContainerClass();
    String getSetupClass();
    void injectData(Map<String, Object> data);
    String getAccessTransformerClass();

    /** Orders coremod transformers; above 1000 they run after Forge's deobfuscation to SRG names. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    @interface SortingIndex { int value() default 0; }
}
