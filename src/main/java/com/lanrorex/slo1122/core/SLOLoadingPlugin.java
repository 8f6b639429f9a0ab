/*
 * Hands Forge's coremod loader the names of six transformer classes and supplies no mod container,
 * setup class or access transformer.
 */
package com.lanrorex.slo1122.core;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/** Forge coremod entry point: registers the SLO class transformers (after deobfuscation to SRG names). */
@IFMLLoadingPlugin.SortingIndex(1001)
public final class SLOLoadingPlugin implements IFMLLoadingPlugin {
    /**
     * Names are plain strings, so a renamed or moved transformer class fails only when the loader
     * loads it, not at compile time.
     */
    @Override public String[] getASMTransformerClass() {
        return new String[] {
                "com.lanrorex.slo1122.core.StructureStartTransformer",
                "com.lanrorex.slo1122.core.StructureComponentTransformer",
                "com.lanrorex.slo1122.core.BiomeProviderTransformer",
                "com.lanrorex.slo1122.core.ChunkGeneratorTimingTransformer",
                "com.lanrorex.slo1122.core.TemplateNbtTransformer",
                "com.lanrorex.slo1122.core.ForgeWorldgenTransformer"};
    }
    @Override public String getModContainerClass() { return null; }
    @Override public String getSetupClass() { return null; }
    /**
     * The loader's data is ignored.
     */
    @Override public void injectData(Map<String, Object> data) { }
    @Override public String getAccessTransformerClass() { return null; }
}
