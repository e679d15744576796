// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server: reads the fields of one type of a packet object, in declaration order.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {

    private final Object target;
    private final List<Field> fields = new ArrayList<>();

    public StructureModifier(Object target, Class<?> fieldType) {
        this.target = target;
        // Only the class's own fields count here, while ProtocolLib also reads inherited ones.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.getType() == fieldType) fields.add(field);
        }
    }

    /** Throws past the last field of the type. */
    @SuppressWarnings("unchecked")
    public T read(int index) {
        try {
            Field field = fields.get(index);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null past the last field of the type. */
    public T readSafely(int index) {
        return index < fields.size() ? read(index) : null;
    }
}
