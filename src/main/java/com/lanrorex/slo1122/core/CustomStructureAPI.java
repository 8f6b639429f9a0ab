/*
 * Template lookups hold the map lock only around reads and writes, so the parser runs unlocked and
 * two threads may parse the same key, with the first store winning. Conflict checks scan placed
 * boxes in list order and report the first overlap by index.
 */
package com.lanrorex.slo1122.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.gen.structure.StructureBoundingBox;

/**
 * Bounded cache for read-only custom structure templates, plus bounding-box conflict checks.
 * Cached templates are stored and handed out as copies.
 */
public final class CustomStructureAPI {
    private CustomStructureAPI() {}
    public static volatile int maximumCachedTemplates = 64;
    /**
     * Access order makes eviction least recently used; a limit below 1 counts as 1.
     */
    private static final Map<String, NBTTagCompound> NBT = new LinkedHashMap<String, NBTTagCompound>(64,0.75f,true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,NBTTagCompound> eldest) { return size() > Math.max(1, maximumCachedTemplates); }
    };

    public static NBTTagCompound loadReadOnlyTemplate(String immutableIdentity, Supplier<NBTTagCompound> parser) {
        if (immutableIdentity == null || parser == null) throw new IllegalArgumentException("null key or loader");
        synchronized(NBT) { NBTTagCompound existing=NBT.get(immutableIdentity); if(existing!=null) return existing.func_74737_b(); }
        // A null parse is returned as null and nothing is cached.
        NBTTagCompound parsed=parser.get(); if(parsed==null) return null;
        // Rechecked because another thread may have stored this key while parsing ran; its copy is
        // then returned and this parse discarded. Otherwise a copy is stored and the caller gets
        // the parsed object itself.
        synchronized(NBT) { NBTTagCompound existing=NBT.get(immutableIdentity); if(existing!=null) return existing.func_74737_b(); NBT.put(immutableIdentity,parsed.func_74737_b()); return parsed; }
    }
    public static void invalidateTemplate(String immutableIdentity) { synchronized(NBT) { NBT.remove(immutableIdentity); } }
    public static void clearTemplateCache() { synchronized(NBT) { NBT.clear(); } }
    public static int cachedTemplateCount() { synchronized(NBT) { return NBT.size(); } }
    public static int firstConflict(List<StructureBoundingBox> existing, StructureBoundingBox candidate) {
        if(existing==null||candidate==null)return -1;
        // Null entries are skipped; a box counts only when all four field comparisons and
        // func_78884_a hold, and -1 means no conflict or a null argument.
        for(int i=0;i<existing.size();i++){StructureBoundingBox b=existing.get(i);if(b==null)continue;if(b.field_78893_d>=candidate.field_78897_a&&b.field_78897_a<=candidate.field_78893_d&&b.field_78892_f>=candidate.field_78896_c&&b.field_78896_c<=candidate.field_78892_f&&b.func_78884_a(candidate))return i;}
        return -1;
    }
}
