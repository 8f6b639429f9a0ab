/*
 * Keeps, per BiomeProvider, a least-recently-used map from sample rectangle to biome array, filled
 * by record and read by lookup from the bytecode patched into BiomeProvider. Only instances of
 * exactly BiomeProvider, not subclasses, and rectangles of area 16 up to maximumSampleArea take
 * part; other calls count as bypasses and run vanilla code. Hits plus misses always equal lookups.
 */
package com.lanrorex.slo1122.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.gen.layer.IntCache;

/**
 * Bounded per-provider cache for BiomeProvider raw generation sampling. Stored results are copies, and
 * cache hits are copied into the caller's array or a new one.
 */
public final class BiomeSampleCache {
    public static volatile boolean enabled = true;
    public static volatile int maximumEntriesPerProvider = 64;
    public static volatile int maximumSampleArea = 256;
    public static final AtomicLong lookups = new AtomicLong();
    public static final AtomicLong hits = new AtomicLong();
    public static final AtomicLong misses = new AtomicLong();
    public static final AtomicLong bypasses = new AtomicLong();

    /**
     * A weak map drops a provider's cache once the provider is otherwise unreachable; this lock
     * also guards every inner map, whose access-ordered get reorders entries.
     */
    private static final Map<BiomeProvider, LinkedHashMap<Key, Biome[]>> PROVIDERS =
            new WeakHashMap<BiomeProvider, LinkedHashMap<Key, Biome[]>>();

    private BiomeSampleCache() {}

    private static boolean eligible(BiomeProvider provider, int width, int height) {
        // Computed in long so a huge width times height cannot wrap into range. With the default
        // limit 4x4 (16) and 16x16 (256) qualify, while 2x4 (8) and 17x16 (272) do not.
        long area = (long) width * height;
        return enabled && provider != null && provider.getClass() == BiomeProvider.class
                && width > 0 && height > 0 && area >= 16L && area <= maximumSampleArea;
    }

    public static Biome[] lookup(BiomeProvider provider, Biome[] destination, int x, int z, int width, int height) {
        if (!eligible(provider, width, height)) { bypasses.incrementAndGet(); return null; }
        lookups.incrementAndGet();
        Biome[] result;
        synchronized (PROVIDERS) {
            Map<Key, Biome[]> cache = PROVIDERS.get(provider);
            result = cache == null ? null : cache.get(new Key(x, z, width, height));
        }
        // A null return tells the patched method to run vanilla code.
        if (result == null) { misses.incrementAndGet(); return null; }
        hits.incrementAndGet();
        IntCache.func_76446_a();
        int required = width * height;
        // The destination is reused only if it holds width*height entries; otherwise a new array
        // of exactly that size is returned.
        Biome[] out = destination != null && destination.length >= required ? destination : new Biome[required];
        System.arraycopy(result, 0, out, 0, required);
        return out;
    }

    public static Biome[] record(Biome[] value, BiomeProvider provider, int x, int z, int width, int height) {
        if (value == null || !eligible(provider, width, height)) return value;
        int n = width * height;
        // A shorter array is not stored; otherwise only its first width*height entries are copied.
        if (value.length < n) return value;
        Key key = new Key(x, z, width, height);
        synchronized (PROVIDERS) {
            LinkedHashMap<Key, Biome[]> cache = PROVIDERS.get(provider);
            if (cache == null) {
                cache = new LinkedHashMap<Key, Biome[]>(64, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Key, Biome[]> eldest) {
                        // Evicts the least recently used entry once size exceeds
                        // maximumEntriesPerProvider, treating values below 1 as 1.
                        return size() > Math.max(1, maximumEntriesPerProvider);
                    }
                };
                PROVIDERS.put(provider, cache);
            }
            // An existing entry is kept, not replaced.
            if (!cache.containsKey(key)) cache.put(key, Arrays.copyOf(value, n));
        }
        return value;
    }

    public static void clear() { synchronized (PROVIDERS) { PROVIDERS.clear(); } }
    public static void resetCounters() { lookups.set(0L); hits.set(0L); misses.set(0L); bypasses.set(0L); }

    private static final class Key {
        final int x, z, w, h;
        Key(int x, int z, int w, int h) { this.x = x; this.z = z; this.w = w; this.h = h; }
        @Override public int hashCode() { int r = x * 31 + z; r = r * 31 + w; return r * 31 + h; }
        @Override public boolean equals(Object o) { if (!(o instanceof Key)) return false; Key k = (Key) o; return x == k.x && z == k.z && w == k.w && h == k.h; }
    }
}
