// Stand-in for Minecraft particles: net.minecraft.core.particles.ParticleTypes, holding only what the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:end_rod"); // END_ROD
}
