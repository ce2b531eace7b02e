// Stand-in for Minecraft entities: net.minecraft.world.entity.ai.attributes.Attribute, holding only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** An attribute and the range its values are kept in. */
public class Attribute {
    private final String descriptionId;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double min, double max) {
        this.descriptionId = descriptionId;
        this.min = min;
        this.max = max;
    }

    public double sanitize(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
