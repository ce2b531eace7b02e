// Stand-in for Minecraft entities: net.minecraft.world.entity.ai.attributes.Attributes, holding only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 1.0D, 1024.0D); // MAX_HEALTH
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 0.0D, 2048.0D); // FOLLOW_RANGE
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0D, 1.0D); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.0D, 1024.0D); // MOVEMENT_SPEED
}
