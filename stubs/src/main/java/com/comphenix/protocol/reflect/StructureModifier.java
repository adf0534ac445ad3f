// Stand-in for ProtocolLib at run time (its real classes need a Minecraft server): only what BoneAntiCheat calls.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final List<T> values = new ArrayList<>();

    public T read(int fieldIndex) {
        if (fieldIndex < 0 || fieldIndex >= values.size()) throw new IllegalArgumentException("Field index " + fieldIndex + " is out of bounds");
        return values.get(fieldIndex);
    }

    /** Stand-in: writing one past the last field adds a field. */
    public StructureModifier<T> write(int fieldIndex, T value) {
        if (fieldIndex == values.size()) values.add(value);
        else values.set(fieldIndex, value);
        return this;
    }
}
