/*
 * Builds advisory text lines by asking Forge's loader whether certain mod ids are present. Four
 * groups of ids each contribute one line when any id in the group is loaded. A header line and a
 * closing line are always added, so the result has two to six lines.
 */
package com.lanrorex.slo1122.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.common.Loader;

/** Lightweight compatibility report based only on detecting loaded mods. */
public final class ModCompatibility {
  private ModCompatibility() {}

  private static boolean loaded(String modid) {
    return Loader.isModLoaded(modid);
  }

  public static List<String> report() {
    List<String> lines = new ArrayList<String>();
    lines.add("SLO compatibility overview (detection only, not certification):");
    // One match in a group is enough, and the group's message is added only once however many of
    // its ids are loaded.
    if (loaded("celeritas") || loaded("entityculling") || loaded("vintagefix")
        || loaded("normalasm") || loaded("universaltweaks") || loaded("phosphor-lighting")) {
      lines.add("Performance mods detected. SLO does NOT alter rendering, lighting or entity culling.");
    }
    if (loaded("biomesoplenty") || loaded("byg") || loaded("biometweaker")) {
      lines.add("Biome overhauls detected; conservative biome cache policy is recommended.");
    }
    if (loaded("chunkpregenerator")) {
      lines.add("Chunk Pregenerator detected: DO NOT run /slopregen concurrently with its jobs.");
    }
    if (loaded("roguelike") || loaded("dldungeonsjbg") || loaded("AS_Ruins") || loaded("movillages")) {
      lines.add("Structure mods detected; custom generators require profiling and mod-specific hooks.");
    }
    lines.add("No automatic ASM compatibility can be guaranteed with every coremod.");
    return lines;
  }
}
