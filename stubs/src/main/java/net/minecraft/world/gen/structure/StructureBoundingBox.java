// Stand-in for Minecraft 1.12.2's StructureBoundingBox, see README.
package net.minecraft.world.gen.structure;

public class StructureBoundingBox {
    public int field_78897_a, field_78895_b, field_78896_c, field_78893_d, field_78894_e, field_78892_f;

    public StructureBoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        field_78897_a = minX; field_78895_b = minY; field_78896_c = minZ;
        field_78893_d = maxX; field_78894_e = maxY; field_78892_f = maxZ;
    }

    public boolean func_78884_a(StructureBoundingBox box) {
        return field_78893_d >= box.field_78897_a && field_78897_a <= box.field_78893_d
                && field_78892_f >= box.field_78896_c && field_78896_c <= box.field_78892_f
                && field_78894_e >= box.field_78895_b && field_78895_b <= box.field_78894_e;
    }

    public void expandTo(StructureBoundingBox box) {
        field_78897_a = Math.min(field_78897_a, box.field_78897_a); field_78895_b = Math.min(field_78895_b, box.field_78895_b);
        field_78896_c = Math.min(field_78896_c, box.field_78896_c); field_78893_d = Math.max(field_78893_d, box.field_78893_d);
        field_78894_e = Math.max(field_78894_e, box.field_78894_e); field_78892_f = Math.max(field_78892_f, box.field_78892_f);
    }
}
