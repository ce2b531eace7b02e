// Stand-in for Minecraft entities: net.minecraft.world.damagesource.DamageSource, holding only what the mod calls.
package net.minecraft.world.damagesource;

/** Plain: a damage source is its type name ("fall", "genericKill", ...). */
public class DamageSource {
    private final String type;

    public DamageSource(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource{" + type + "}";
    }
}
