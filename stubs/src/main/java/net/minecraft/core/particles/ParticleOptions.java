// Stand-in for Minecraft particles: net.minecraft.core.particles.ParticleOptions, holding only what the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
