// Stand-in for Minecraft 1.12.2's StructureComponent, see README: a piece places nothing.
package net.minecraft.world.gen.structure;

import java.util.List;
import java.util.Random;

import net.minecraft.world.World;

public class StructureComponent {
    protected StructureBoundingBox field_74887_e;

    public StructureComponent(StructureBoundingBox box) { field_74887_e = box; }

    public StructureBoundingBox func_74874_b() { return field_74887_e; }

    /**
     * Concrete and always true here; vanilla declares it abstract for each piece type.
     */
    public boolean func_74875_a(World world, Random random, StructureBoundingBox box) { return true; }

    public static StructureComponent func_74883_a(List<StructureComponent> list, StructureBoundingBox box) {
        for (StructureComponent component : list) {
            if (component.func_74874_b() != null && component.func_74874_b().func_78884_a(box)) return component;
        }
        return null;
    }
}
