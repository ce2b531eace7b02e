// Stand-in for Minecraft particles: net.minecraft.core.particles.SimpleParticleType, holding only what the mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(String name) {
        super(name);
    }
}
