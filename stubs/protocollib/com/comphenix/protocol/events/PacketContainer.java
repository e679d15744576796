// Stand-in for ProtocolLib's runtime, which lives inside a Minecraft server: a packet: its type and the server's packet object (the handle).
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {

    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() {
        return type;
    }

    public <T> StructureModifier<T> getSpecificModifier(Class<T> fieldType) {
        // Only fields declared on the handle's own class count here, while ProtocolLib's modifiers
        // also reach inherited fields.
        return new StructureModifier<>(handle, fieldType);
    }

    public StructureModifier<String> getStrings() {
        return getSpecificModifier(String.class);
    }

    public StructureModifier<Integer> getIntegers() {
        return getSpecificModifier(int.class);
    }

    public StructureModifier<Double> getDoubles() {
        return getSpecificModifier(double.class);
    }

    public StructureModifier<Float> getFloat() {
        return getSpecificModifier(float.class);
    }

    public StructureModifier<byte[]> getByteArrays() {
        return getSpecificModifier(byte[].class);
    }

    public StructureModifier<String[]> getStringArrays() {
        return getSpecificModifier(String[].class);
    }
}
