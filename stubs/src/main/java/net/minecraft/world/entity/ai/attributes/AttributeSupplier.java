// Stand-in for Minecraft entities: net.minecraft.world.entity.ai.attributes.AttributeSupplier, holding only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The base values an entity type's attributes start from. */
public class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    private AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public double baseValue(Attribute attribute) {
        Double value = baseValues.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return value;
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        public Builder m_22268_(Attribute attribute, double value) { // add
            baseValues.put(attribute, attribute.sanitize(value));
            return this;
        }

        public AttributeSupplier m_22265_() { // build
            return new AttributeSupplier(baseValues);
        }
    }
}
