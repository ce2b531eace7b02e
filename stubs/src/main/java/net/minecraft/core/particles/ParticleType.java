// Stand-in for Minecraft particles: net.minecraft.core.particles.ParticleType, holding only what the mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
