// Stand-in for Forge 1.12.2's ReflectionHelper, see README.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static Field findField(Class<?> clazz, String... fieldNames) {
        for (String name : fieldNames) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) { }
        }
        // Plain RuntimeException, not Forge's UnableToFindFieldException.
        throw new RuntimeException("Unable to find field " + String.join("/", fieldNames) + " in " + clazz.getName());
    }
}
