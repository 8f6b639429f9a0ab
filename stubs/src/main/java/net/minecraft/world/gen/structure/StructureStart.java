// Stand-in for Minecraft 1.12.2's StructureStart, see README: keeps vanilla's generateStructure loop.
package net.minecraft.world.gen.structure;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.World;

public class StructureStart {
    protected List<StructureComponent> components = new LinkedList<StructureComponent>();
    public StructureBoundingBox boundingBox;

    public List<StructureComponent> func_186161_c() { return components; }

    public void func_75068_a(World world, Random random, StructureBoundingBox box) {
        Iterator<StructureComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            StructureComponent component = iterator.next();
            if (component.func_74874_b().func_78884_a(box) && !component.func_74875_a(world, random, box)) iterator.remove();
        }
    }
}
