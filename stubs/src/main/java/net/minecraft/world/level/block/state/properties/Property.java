// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.properties.Property, holding only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String name() {
        return name;
    }

    public List<T> values() {
        return values;
    }

    /** The value's name as written in a state string such as {@code [half=upper]}. */
    public abstract String valueName(T value);

    public Optional<T> parse(String text) {
        for (T value : values) if (valueName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public String valueNameOf(Comparable<?> value) {
        return valueName((T) value);
    }

    @Override
    public String toString() {
        return name;
    }
}
