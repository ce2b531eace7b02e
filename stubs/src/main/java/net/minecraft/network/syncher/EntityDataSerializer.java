// Stand-in for Minecraft entities: net.minecraft.network.syncher.EntityDataSerializer, holding only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of value a synched data slot holds; the stand-in copies values between sides without encoding them. */
public interface EntityDataSerializer<T> {
    String name();
}
