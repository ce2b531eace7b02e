// Stand-in for Minecraft entities: net.minecraft.world.entity.ai.attributes.AttributeMap, a living entity's own attribute values.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public double m_22181_(Attribute attribute) { // getValue (the stand-in has no modifiers)
        return supplier.baseValue(attribute);
    }
}
