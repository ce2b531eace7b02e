// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.properties.EnumProperty, holding only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, T... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public String valueName(T value) {
        // Minecraft uses the serialized name instead, which gives the same text for the enums
        // here.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
