// Stand-in for Minecraft 1.12.2's NBTTagCompound, see README: string tags only.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class NBTTagCompound {
    private final Map<String, String> tags = new HashMap<String, String>();

    /**
     * Accepts null, read back as ""; vanilla throws on null.
     */
    public void func_74778_a(String key, String value) { tags.put(key, value); }
    public String func_74779_i(String key) { String value = tags.get(key); return value == null ? "" : value; }
    public NBTTagCompound func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        copy.tags.putAll(tags);
        return copy;
    }
}
